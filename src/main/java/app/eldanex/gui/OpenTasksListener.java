/*
 * A menu selection listener that opens the tasks view through the menu bar's app window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenTasksListener extends SelectionAdapter {

    final ShellMenuBar pane;

    OpenTasksListener(ShellMenuBar menuBar) {
        this.pane = menuBar;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        pane.appWindow.openTasks();
    }
}
