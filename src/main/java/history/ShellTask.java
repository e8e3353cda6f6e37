/*
 * Runs a task that may throw a checked exception and, on failure, shows the exception in an error
 * dialog over the given shell on the UI thread instead of rethrowing it.
 */
package history;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;

@FunctionalInterface
public interface ShellTask {
    void run() throws Exception;

    public static void runReportingErrors(ShellTask task, Shell sh) {
        try {
            task.run();
        } catch (Exception e) {
            SwtUtils.runOnUiThread(() -> MessageDialogs.showException(sh, "Error", e));
        }
    }

}
