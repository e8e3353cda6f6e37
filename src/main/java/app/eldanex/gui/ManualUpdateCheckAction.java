/*
 * Runs a manual update check on a background task, disabling its menu item while the check runs
 * and re-enabling it afterwards.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

import t3.utils.online.updates.UpdateManager;

class ManualUpdateCheckAction extends SelectionAdapter {
    final t3.utils.gui.ActionMenuItem button;
    final ShellMenuBar owner;

    ManualUpdateCheckAction(ShellMenuBar menuBar, t3.utils.gui.ActionMenuItem button) {
        owner = menuBar;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        button.setEnabled(false);
        new app.utils.BackgroundTask(() -> {
            UpdateManager mgr = UpdateManager.getInstance();
            mgr.performManualUpdateCheck();
            // Widget calls must run on the display thread, and the item may have been disposed
            // while the check ran, hence the asyncExec and the disposal check.
            Display.getDefault().asyncExec(() -> {
                if (!button.isDisposed())
                    button.setEnabled(true);
            });
        }, "performManualUpdateCheck").start();
    }
}
