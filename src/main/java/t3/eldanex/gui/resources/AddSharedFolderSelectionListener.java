/*
 * Handles the command that creates a shared folder. It runs only once the team-sharing permission
 * check passes. It asks for a name that may not be blank and has the shared folders service create
 * a folder with that name trimmed. It then either reports the failure in an error dialog or
 * refreshes the pane to show the new folder.
 */
package t3.eldanex.gui.resources;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.sharing.folders.SharedFoldersService;
import t3.utils.gui.connection.TextInputDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;

/** Creates a new team-shared folder, named by the user, and shows it in the My resources pane. */
class AddSharedFolderSelectionListener extends SelectionAdapter {

	final MyResourcesPane pane;

	AddSharedFolderSelectionListener(MyResourcesPane pane) {
		this.pane = pane;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (!PermissionChecker.check(pane.getShell(), Feature.TEAM_SHARING)) {
			return;
		}
		TextInputDialog dialog = new TextInputDialog(pane.getShell(), "New shared folder", "Type the name of the new shared folder", "",
				name -> name == null || name.isBlank() ? "The name must not be empty." : null, false);
		if (dialog.open() != Window.OK) {
			return;
		}
		// Telemetry is logged before creation, so failed attempts are counted too.
		TelemetryReporter.INSTANCE.logCreateNewSharedFolder();
		if (SharedFoldersService.INSTANCE.createFolder(dialog.getValue().trim()) == null) {
			MessageDialogs.showErrorDialog(pane.getShell(), "Creating Folder Failed",
					"The shared folder \"" + dialog.getValue().trim() + "\" could not be created.");
			return;
		}
		pane.refreshPane();
	}
}
