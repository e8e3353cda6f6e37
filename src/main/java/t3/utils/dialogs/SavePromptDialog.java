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

	/**
	 * Button indices of the question dialog, in the order the labels are passed.
	 */
	private static final int SAVE = 0;
	private static final int DONT_SAVE = 1;

	private SavePromptDialog() {
	}

	public static void prompt(ScriptableControl control, SavePromptOptions options) {
		// An unmodified script needs no prompt and leaves options as they are.
		if (!control.isModified()) {
			return;
		}
		int choice = new MessageDialog(control.getShell(), "Unsaved Changes", null,
				"\"" + control.getDefaultName() + "\" contains unsaved changes.\n\nWould you like to save them first?",
				MessageDialog.QUESTION, SAVE, "&Save", "&Don't Save", "&Cancel").open();
		if (choice == DONT_SAVE) {
			return;
		}
		// Cancel and any other result, such as closing the dialog, stop the replacement.
		if (choice != SAVE) {
			options.cancelled = true;
			return;
		}
		// A script never saved to a file asks for a location instead.
		String location = control.isPersisted() ? control.getLocation() : null;
		if (!save(control, location)) {
			options.cancelled = true;
		}
	}

	/** File > Load file: after the save prompt, loads a script file into the active tab (a script tab). */
	public static void loadFile(Object activeTab) {
		if (!(activeTab instanceof ScriptableControl control)) {
			return;
		}
		SavePromptOptions options = new SavePromptOptions();
		prompt(control, options);
		if (options.cancelled) {
			return;
		}
		String location = new FileDialog(control.getShell(), SWT.OPEN).open();
		// Null when the user closed the file dialog without choosing.
		if (location == null) {
			return;
		}
		try {
			control.openScriptFile(location);
		} catch (Exception e) {
			control.reportError("Failed to load file", e);
		}
	}

	/** File > Save file: saves the active script tab to its file, asking for one when it has none. */
	public static void saveFile(Object activeTab) {
		if (activeTab instanceof ScriptableControl control) {
			save(control, control.isPersisted() ? control.getLocation() : null);
		}
	}

	/** File > Save file as: saves the active script tab to a file the user picks. */
	public static void saveFileAs(Object activeTab) {
		if (activeTab instanceof ScriptableControl control) {
			save(control, null);
		}
	}

	/** The failures of several files, one "name: message" line each. */
	public static String formatErrors(java.util.Map<?, ?> errors) {
		StringBuilder text = new StringBuilder();
		errors.forEach((name, message) -> text.append(name).append(": ").append(message).append('\n'));
		// Trim drops the final line break; an empty map gives an empty string.
		return text.toString().trim();
	}

	/** Writes the script to the location (asked for when null); false when cancelled or failed. */
	private static boolean save(ScriptableControl control, String location) {
		if (location == null) {
			FileDialog dialog = new FileDialog(control.getShell(), SWT.SAVE);
			dialog.setFileName(control.getDefaultName());
			// The dialog asks before replacing an existing file.
			dialog.setOverwrite(true);
			location = dialog.open();
			if (location == null) {
				return false;
			}
		}
		try {
			// Location and flags change only after a successful write, so a false result leaves
			// the script marked modified.
			if (!control.saveScript(location, control.getScriptText())) {
				return false;
			}
			control.setLocation(location);
			control.setPersisted(true);
			control.setModified(false);
			return true;
		} catch (Exception e) {
			// The failure is reported here and counts as not saved, so prompt() cancels.
			control.reportError("Failed to save script", e);
			return false;
		}
	}
}
