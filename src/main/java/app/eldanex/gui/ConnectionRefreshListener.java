/*
 * Refreshes the main controller's menus each time the attached widget is selected, reaching the
 * controller through the owning context menu builder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectionRefreshListener extends SelectionAdapter
{
    final ContextMenuBuilder owner;

    ConnectionRefreshListener(ContextMenuBuilder owner)
    {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        owner.mainController.updateMenus();
    }
}
