/*
 * Refreshes the active tab's content when the menu item is selected, provided that content
 * implements Refreshable; other content is ignored.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.Refreshable;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;

class RefreshActiveTabListener extends SelectionAdapter
{
    final ViewMenu owner;

    RefreshActiveTabListener(ViewMenu owner)
    {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // The supplier is queried on every click, so the tab that is active at that moment is the
        // one refreshed.
        TabFolderManager activeTab = owner.activeTabSupplier.get();
        TabContent header = activeTab.getActiveTabContent();
        if (header instanceof Refreshable)
        {
            Refreshable refreshable = (Refreshable) header;
            refreshable.refresh();
        }
    }
}
