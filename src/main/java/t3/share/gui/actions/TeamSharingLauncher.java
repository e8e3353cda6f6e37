package t3.share.gui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;

/**
 * Creates a team-shared folder: asks for its name and has the share server create it.
 */
public class TeamSharingLauncher {

	/** @param origin the screen the user started from (for the log) */
	public void launch(String origin) {
		Shell shell = Display.getDefault().getActiveShell();
		// An empty message for a blank name disables OK without showing any text; null allows it.
		InputDialog dialog = new InputDialog(shell, "New Shared Folder", "Please enter the name of the shared folder", "",
				s -> StringUtils.isBlank(s) ? "" : null);
		if (dialog.open() != Window.OK) {
			return;
		}
		// Trimmed, so surrounding spaces never reach the share server.
		SharedFolder folder = SharedFoldersService.INSTANCE.createFolder(dialog.getValue().trim());
		// Logs only whether it worked, not the folder name.
		Logger.info("Shared folder created from {}: {}", origin, folder != null);
		if (folder == null) {
			MessageDialog.openError(shell, "New Shared Folder", "The shared folder could not be created: the share server was not reached or refused it.");
		}
	}
}
