package t3.utils.gui.dialogs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;

/**
 * Checks made once the main window is up: the settings folder must be writable, or nothing the
 * user changes can be saved.
 */
public final class StartupChecks {

	private StartupChecks() {
	}

	/**
	 * Runs on the UI thread, because it may open a dialog over the shell.
	 */
	public static void run(Shell shell) {
		Path settings = AppPaths.getSettingsDirectory();
		try {
			Files.createDirectories(settings);
			// Creating and deleting a real file shows that the folder can be written to; whether
			// the folder exists says nothing about that.
			Path probe = Files.createTempFile(settings, "write-check", ".tmp");
			Files.delete(probe);
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Settings folder {} is not writable", settings);
			MessageDialog.openWarning(shell, "Settings Folder",
					"The settings folder\n\n" + settings.toAbsolutePath()
							+ "\n\ncannot be written to. Connections, queries and preferences will not be saved.");
		}
	}
}
