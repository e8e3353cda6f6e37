package t3.utils.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

import app.utils.SavePromptOptions;
import app.utils.ScriptableControl;

/**
 * Asks whether to save a modified script before it is replaced; Cancel (or a failed save) sets
 * options.cancelled.
 */
public final class SavePromptDialog {

	private static final int SAVE = 0;
	private static final int DONT_SAVE = 1;

	private SavePromptDialog() {
	}

	public static void prompt(ScriptableControl control, SavePromptOptions options) {
		if (!control.isModified()) {
			return;
		}
		int choice = new MessageDialog(control.getShell(), "Unsaved Changes", null,
				"\"" + control.getDefaultName() + "\" contains unsaved changes.\n\nWould you like to save them first?",
				MessageDialog.QUESTION, SAVE, "&Save", "&Don't Save", "&Cancel").open();
		if (choice == DONT_SAVE) {
			return;
		}
		if (choice != SAVE) {
			options.cancelled = true;
			return;
		}
		String location = control.getLocation();
		boolean persisted = control.isPersisted() && location != null;
		if (!persisted) {
			FileDialog dialog = new FileDialog(control.getShell(), SWT.SAVE);
			dialog.setFileName(control.getDefaultName());
			dialog.setOverwrite(true);
			location = dialog.open();
			if (location == null) {
				options.cancelled = true;
				return;
			}
		}
		try {
			String script = control.getScriptText();
			boolean saved = persisted ? control.saveScript(location, script) : control.saveAs(location, script);
			if (!saved) {
				options.cancelled = true;
			}
		} catch (Exception e) {
			control.reportError("Failed to save script", e);
			options.cancelled = true;
		}
	}
}
