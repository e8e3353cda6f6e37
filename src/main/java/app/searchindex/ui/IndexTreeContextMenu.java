/*
 * Creates a pop-up menu for the tree and disposes it together with the tree. It then registers a
 * MenuShownListener that is given this object and the menu. fillMenu rebuilds the items from
 * scratch and asks SearchIndexTab about its state at that moment. "Refresh" and a separator are
 * always present; the other entries depend on selection, editability and creatability.
 */
package app.searchindex.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;
import t3.utils.swt.SwtUtils;

/** Attaches and fills the search-index tree's context menu based on selection. */
final class IndexTreeContextMenu {

    private final SearchIndexTab indexTab;

    IndexTreeContextMenu(final Tree tree, final SearchIndexTab indexTab) {
        this.indexTab = indexTab;
        Menu contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        tree.addDisposeListener(event -> contextMenu.dispose());
        tree.setMenu(contextMenu);
        contextMenu.addMenuListener(new MenuShownListener(this, contextMenu));
    }

    /**
     * Disposes the existing items first so that repeated fills do not pile up entries; "Drop
     * index" needs both a selection and a view that is not read-only.
     */
    final void fillMenu(final Menu menu) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }

        boolean canModify = !indexTab.isReadOnlyView();
        addMenuItem(menu, "Refresh", indexTab::refresh, MenuAction.INDEX_REFRESH);

        new MenuItem(menu, SWT.SEPARATOR);
        if (indexTab.hasSelection()) {
            addMenuItem(menu, "View details", indexTab::openSelectedIndex, null);
        }
        if (indexTab.canUpdateSelectedIndex()) {
            addMenuItem(menu, "Edit index", indexTab::updateSelectedIndex, null);
        }
        if (indexTab.canRunSelectedAction()) {
            addMenuItem(menu, "Test index", indexTab::runSelectedAction, null);
        }
        if (indexTab.isCreatable()) {
            addMenuItem(menu, "Add index", indexTab::createIndex, null);
        }
        if (indexTab.hasSelection() && canModify) {
            addMenuItem(menu, "Drop index", indexTab::dropSelectedIndex, MenuAction.INDEX_DROP);
        }
    }

    /**
     * Binds a keyboard shortcut only when a MenuAction is given and the created item is still
     * alive.
     */
    private void addMenuItem(final Menu menu, final String text, final Runnable action, final MenuAction menuAction) {
        ActionMenuItem item = ActionMenuItem.create(text, menu, event -> action.run());
        if (menuAction != null && !SwtUtils.isDisposed(item)) {
            KeyBindings.bind(item, menuAction);
        }
    }
}
