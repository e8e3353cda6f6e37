/*
 * Controls shell closing: it asks the window to confirm exit only if no earlier handler vetoed,
 * and calls requestClose only when closing still goes ahead.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

class ShellCloseListener extends ShellAdapter {

    final AppWindow window;

    ShellCloseListener(AppWindow appWindow) {
        this.window = appWindow;
    }

    @Override
    public void shellClosed(ShellEvent event) {
        if (event.doit) {
            event.doit = window.confirmExit();
        }
        if (event.doit) {
            window.requestClose();
        }
        super.shellClosed(event);
    }
}
