/*
 * Keeps track of which SWT shell is currently active by listening to shell events. Activation
 * stores the event's widget when it is a Shell. Closing or deactivating that same shell sets the
 * field back to null, so getActiveShell returns null from a deactivation until the next
 * activation.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

public class ActiveShellTracker implements ShellListener {

    private Shell activeShell;

    @Override
    public void shellActivated(ShellEvent e) {
        Logger.debug("widget: " + e.widget);
        if (e.widget instanceof Shell) {
            activeShell = (Shell) e.widget;
        }
    }

    @Override
    public void shellClosed(ShellEvent e) {
        Logger.debug("widget: " + e.widget);
        // Compared by identity, so an event from any other shell leaves the tracked shell in
        // place.
        if (e.widget == activeShell) {
            activeShell = null;
        }
    }

    @Override
    public void shellDeactivated(ShellEvent e) {
        Logger.debug("widget: " + e.widget);
        if (e.widget == activeShell) {
            activeShell = null;
        }
    }

    @Override
    public void shellDeiconified(ShellEvent e) {
        /* Nothing to do */
    }

    @Override
    public void shellIconified(ShellEvent e) {
        /* Nothing to do */
    }

    public Shell getActiveShell() {
        return activeShell;
    }
}
