package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens help through the window's event hub when chosen from the main menu builder.
 */
class HelpToolListener extends SelectionAdapter
{
    final MainMenuBuilder owner;

    HelpToolListener(MainMenuBuilder owner)
    {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        AppWindow win = owner.appWindow;
        EventHub ctrl = win.getEventHub();
        ctrl.showHelp();
    }
}
