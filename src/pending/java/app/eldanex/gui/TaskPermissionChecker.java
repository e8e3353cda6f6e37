package app.eldanex.gui;

import org.eclipse.swt.widgets.Shell;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.swt.tabs.DTabFolder;

/**
 * Checks access to the task feature.
 */
public class TaskPermissionChecker {

    /**
     * Runs the task feature check and then the window check; each only
     * ends the method early.
     *
     * @param cio   the connection info whose window is checked
     * @param shell the parent shell used for the feature check
     */
    public static void checkTaskAccess(DTabFolder cio, Shell shell) {
        // Neither check changes anything; a failure only makes the method return early.
        if (!PermissionChecker.isAvailable(shell, Feature.TASKS)) {
			return;
		}

        if (AppWindow.isNullOrDisposed(cio.getWindow())) {
            return;
        }
    }
}
