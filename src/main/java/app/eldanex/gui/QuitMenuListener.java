/*
 * Menu selection handler that asks the owner's window event hub to open the server status view;
 * the owner is kept only to reach its appWindow.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the server status through the view launcher.
 */
class QuitMenuListener extends SelectionAdapter {
    final MainMenuBuilder owner;

    QuitMenuListener(final MainMenuBuilder owner0) {
        super();
        owner = owner0;
        return;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.appWindow.getEventHub().openServerStatus();
    }
}
