package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens help through the window's event hub when the menu item is chosen.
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
        EventHub ctrl = win.getEventHub();
        ctrl.showHelp();
    }
}
