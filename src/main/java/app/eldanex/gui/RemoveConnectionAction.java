/*
 * Selection listener that, when selected, asks the menu bar's application window event hub to open
 * status charts for the server entry supplied at construction.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveConnectionAction extends SelectionAdapter {
    final ShellMenuBar owner;
    final t3.utils.connman.model.ServerEntry connection;

    RemoveConnectionAction(ShellMenuBar menuBar, t3.utils.connman.model.ServerEntry entry) {
        owner = menuBar;
        connection = entry;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.getEventHub().openStatusCharts(connection);
    }
}
