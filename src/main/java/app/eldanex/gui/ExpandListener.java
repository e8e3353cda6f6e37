package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.tabs.TabItem;

/**
 * The Close Tab button of RestoreErrorPanel: closes the owner's tab item. Nothing happens when
 * there is no item.
 */
class ExpandListener extends SelectionAdapter
{
    final RestoreErrorPanel owner;

    ExpandListener(RestoreErrorPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        TabItem item = owner.getTabItem();
        if (item != null)
        {
            item.dispose();
        }
    }
}
