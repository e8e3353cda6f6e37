package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppPaths;

/**
 * Told at startup when the application did not shut down properly the last time; offers the
 * folder with the log files.
 */
public class CrashDialog extends MessageDialog {

	/**
	 * The index of "Open Log Folder" among the button labels, which MessageDialog uses as that
	 * button's id.
	 */
	private static final int OPEN_LOGS = 1;

	public CrashDialog(Shell parent) {
		super(parent, "Unexpected Shutdown", null,
				"The application did not shut down properly the last time it was used.\n\n"
						+ "If this happens again, please send the log files from the settings folder to support.",
				WARNING, 0, IDialogConstants.OK_LABEL, "Open Log Folder");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == OPEN_LOGS) {
			// Opens the settings folder with the platform's default program.
			Program.launch(AppPaths.getSettingsDirectory().toAbsolutePath().toString());
		}
		// The superclass sets the return code and closes the dialog, so either button closes it.
		super.buttonPressed(buttonId);
	}
}
