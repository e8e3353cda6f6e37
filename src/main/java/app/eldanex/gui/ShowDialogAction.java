/*
 * Selection listener that refreshes the AI helper, passing the menu bar's application window and
 * its connection field as read at selection time.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowDialogAction extends SelectionAdapter {
    final ShellMenuBar owner;

    ShowDialogAction(ShellMenuBar menuBar) {
        owner = menuBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        AiHelperMenus.refreshAiHelper(owner.appWindow, owner.connection);
    }
}
