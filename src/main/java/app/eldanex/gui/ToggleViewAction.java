/*
 * Selection listener that asks the menu bar's application window event hub to open the server
 * status view when selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleViewAction extends SelectionAdapter
{
    final ShellMenuBar owner;

    ToggleViewAction(ShellMenuBar menuBar) {
        owner = menuBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.getEventHub().openServerStatus();
    }
}
