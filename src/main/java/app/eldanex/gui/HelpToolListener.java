package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the server build info through the window's view launcher when chosen from the main menu builder.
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
        ViewLauncher ctrl = win.getEventHub();
        ctrl.openServerInfo();
    }
}
