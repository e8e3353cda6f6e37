/*
 * Refreshes the Edit menu each time it opens. When the connection tree has focus, it calls
 * MenuItems.setItemsEnabled with false and the single action item and stops. Otherwise it enables
 * items, then applies shortcuts and updates each group of copy items from the active documents
 * panel, its feature flags and the result tab. menuHidden passes the same action item to
 * MenuItems.restoreItems, so the two handlers work as a pair.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.actions.MenuAction;

class EditMenuListener extends MenuAdapter {

    final Menu menu;
    final t3.utils.gui.ActionMenuItem menuItem;
    final CopyMenuItems copyItems;
    final EditMenuController owner;

    EditMenuListener(final EditMenuController owner, final Menu menu, final t3.utils.gui.ActionMenuItem menuItem,
            final CopyMenuItems copyItems) {
        this.owner = owner;
        this.menu = menu;
        this.menuItem = menuItem;
        this.copyItems = copyItems;
    }

    @Override
    public void menuShown(MenuEvent event) {
        if (owner.appWindow.getTreeView().hasTreeFocus()) {
            MenuItems.setItemsEnabled(this.menu, false, new MenuItem[] { menuItem });
            return;
        } else {
            MenuItems.setItemsEnabled(this.menu, true, new MenuItem[0]);
        }

        final app.utils.docsview.DocsPanel panel = owner.appWindow.getDocs(owner.getContext());
        app.utils.docsview.CollectionFeatures features = new app.utils.docsview.CollectionFeatures(true);
        // With no documents panel, the features come from CollectionFeatures constructed with
        // true, and hasId stays false, so Paste Documents ends up disabled.
        boolean hasId = false;
        if (null != panel) {
            features = panel.getFeatures();
            hasId = panel.hasId();
        }

        final t3.eldanex.gui.results.ResultTab copyEditor = owner.appWindow
                .getTabOf(owner.getContext(), t3.eldanex.gui.results.ResultTab.class);

        t3.utils.keys.KeyBindings.applyShortcut(this.copyItems.getCopyValueAsTextItem(), MenuAction.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT);
        owner.updateCopyItem(this.copyItems, panel, features, copyEditor);

        t3.utils.keys.KeyBindings.applyShortcut(this.copyItems.getCopyValueItem(), MenuAction.MAIN_MENU_EDIT_COPY_VALUE);
        t3.utils.keys.KeyBindings.applyShortcut(this.copyItems.getCopyFieldItem(), MenuAction.MAIN_MENU_EDIT_COPY_FIELD);
        t3.utils.keys.KeyBindings.applyShortcut(this.copyItems.getCopyFieldPathItem(), MenuAction.MAIN_MENU_EDIT_COPY_PATH);
        t3.utils.keys.KeyBindings.applyShortcut(this.copyItems.getCopyObjectIdDateItem(), MenuAction.MAIN_MENU_EDIT_COPY_OBJECT_ID_DATE);
        owner.updateFieldItems(this.copyItems, panel, features);

        t3.utils.keys.KeyBindings.applyShortcut(this.copyItems.getCopyDocumentItem(), MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT);
        owner.updateDocumentItem(this.copyItems, features);

        t3.utils.keys.KeyBindings.applyShortcut(this.copyItems.getPasteDocumentsItem(), MenuAction.MAIN_MENU_EDIT_PASTE_DOCUMENTS);
        // Paste Documents is enabled only when the features allow pasting documents and the panel
        // reports an id.
        if (features.isPasteDocument()) {
            this.copyItems.getPasteDocumentsItem().setEnabled(hasId);
        } else {
            this.copyItems.getPasteDocumentsItem().setEnabled(false);
        }
    }

    @Override
    public void menuHidden(MenuEvent event) {
        MenuItems.restoreItems(menu, new MenuItem[] { this.menuItem });
    }

}
