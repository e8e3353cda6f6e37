package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the server build info through the window's view launcher when the menu item is chosen.
 */
class HelpMenuListener extends SelectionAdapter
{
    final ShellMenuBar parentPanel;

    HelpMenuListener(ShellMenuBar menuBar)
    {
        this.parentPanel = menuBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        AppWindow win = parentPanel.appWindow;
        ViewLauncher ctrl = win.getEventHub();
        ctrl.openServerInfo();
    }
}
