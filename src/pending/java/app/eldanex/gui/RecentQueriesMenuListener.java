/*
 * Rebuilds a drop-down menu each time it is shown. It disposes the old items, lets the host add
 * its fixed entries, then appends up to ten recent queries and, if the shell has a tab folder
 * manager, a "Open Query Manager" entry. Each recent-query item gets its own listener bound to
 * that query.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import app.share.SavedQuery;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

class RecentQueriesMenuListener
    extends MenuAdapter
{
	final LoadQueryButton host;
	final Menu       menu;
	final Shell      shell;

    RecentQueriesMenuListener( LoadQueryButton handler, Menu menu, Shell shell )
    {
        host      = handler;
        this.menu   = menu;
        this.shell  = shell;
    }

    @Override
    public void menuShown( MenuEvent evt )
    {
        // Clearing first stops items from piling up, since the menu is rebuilt on every showing.
        MenuItem[] items = menu.getItems();
        for(int i = 0; i < items.length; i++)
        {
            items[i].dispose();
        }

        host.populateMenu(menu);

        // Only the first ten recent queries are listed; with fewer, or none, the list is just
        // shorter.
        List list = host.queryPanel.getRecentQueries().stream()
                                               .limit(10)
                                               .toList();

        MenuHelper.addTrailingSeparator(menu);
        list.forEach((Consumer<SavedQuery>) entry ->
                            {

                                MenuItem item = new MenuItem(menu, SWT.NONE);
                                item.setText( entry.getDisplayName() );
                                item.setImage( IconRegistry.getImage(entry.getIcon()) );
                                item.addSelectionListener(new LoadQuerySelectionListener(this, entry));
                            });

        // The query manager entry appears only for shells that have a tab folder manager.
        if (TabFolderManager.findForShell(shell) != null)
        {
            MenuHelper.addTrailingSeparator(menu);
            ActionMenuItem item = new ActionMenuItem(menu, SWT.NONE);
            item.setText("Open Query Manager");
            item.setImage(IconRegistry.getImage(IconKey.OpenQueryManager));
            item.addSelectionListener(new RefreshSelectionListener(this));
        }
    }
}
