/*
 * On menu selection, starts a tree-view filter search scoped to the tab folder that is current in
 * the shell menu's connection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectionMenuListener extends SelectionAdapter {
    final ShellMenuBar shellMenu;

    ConnectionMenuListener(final ShellMenuBar shellMenu0) {
        super();
        shellMenu = shellMenu0;
        return;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // The connection's current folder is read at selection time, not when the listener was
        // built.
        shellMenu.appWindow.getLayoutManager().getTreeView().getFilterHandler().searchIn(shellMenu.connection.getCurrentInfo());
    }
}
