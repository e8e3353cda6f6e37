/*
 * Menu selection handler that opens the collection viewer on the shell menu's window, passing
 * "shellMenu" as the source argument.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShellMenuSelectionListener extends SelectionAdapter {
    final ShellMenuBar shellMenu;

    ShellMenuSelectionListener(final ShellMenuBar shellMenu0) {
        super();
        shellMenu = shellMenu0;
        return;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        shellMenu.appWindow.openCollectionViewer("shellMenu");
    }
}
