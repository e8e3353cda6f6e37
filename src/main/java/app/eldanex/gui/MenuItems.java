/*
 * Static helpers for building and managing SWT menus. They create items that run an action, carry
 * a key binding, or appear only when a feature is permitted, and they change a menu's direct items
 * in bulk. The flag helpers OR one option across three ConnectionOptions and count only when
 * showAllFeatures is true.
 */
package app.eldanex.gui;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.Nullable;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.docsview.CollectionFeatures;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;

public class MenuItems {

    /**
     * Creates a radio-style item that starts disabled, so the caller must enable it later. Its key
     * binding comes from the MenuAction and the given shortcut table.
     */
    protected static ActionMenuItem createActionItem(Menu menu, String text, MenuAction menuAction, t3.utils.shortcuts.ShortcutTable shortcutTable) {
        ActionMenuItem item = new ActionMenuItem(menu, SWT.RADIO);
        item.setText(text);
        item.setEnabled(false);
        KeyBindings.bind(item, menuAction, shortcutTable);
        return item;
    }

    protected static ActionMenuItem createDisabledItem(Menu menu, String text, Runnable action) {
        // The item is built with style 0 and then disabled, so the attached runnable cannot fire
        // from a click until the item is enabled.
        ActionMenuItem item = MenuItems.createRunnableItem(menu, text, action, 0);
        item.setEnabled(false);
        return item;
    }

    /**
     * Returns null when the feature is not allowed, so callers must check for null, as
     * createQueryProfilerItem does.
     */
    @Nullable
    protected static ActionMenuItem createItemIfAllowed(Menu menu, String text, Feature feature, Runnable action) {
        if (!PermissionChecker.isAllowed(feature)) {
            return null;
        }
        return MenuItems.createRunnableItem(menu, text, action, 8);
    }

    protected static ActionMenuItem createRunnableItem(Menu menu, String text, Runnable runnable, int style) {
        ActionMenuItem item = new ActionMenuItem(menu, style);
        item.setText(text);
        item.addSelectionListener(new RunnableMenuListener(runnable));
        return item;
    }

    protected static ActionMenuItem createLabelItem(Menu menu, String text) {
        ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
        item.setText(text);
        return item;
    }

    /**
     * Returns the new drop-down menu, not the cascade item; the submenu is created on the parent's
     * shell.
     */
    protected static Menu createSubmenu(Menu parent, String text) {
        MenuItem item = new MenuItem(parent, SWT.CASCADE);
        item.setText(text);
        Menu submenu = new Menu(parent.getShell(), SWT.DROP_DOWN);
        item.setMenu(submenu);
        return submenu;
    }

    /**
     * Changes only the direct items of the menu, not those inside submenus. Exceptions are matched
     * with equals and keep their current state; with no exceptions, every direct item is changed.
     */
    protected static void setItemsEnabled(Menu menu, boolean enabled, MenuItem ... exceptions) {
        MenuItem[] menuItemArray = menu.getItems();
        int n = menuItemArray.length;
        for (int i = 0; i < n; ++i) {
            MenuItem item = menuItemArray[i];
            if (Arrays.asList(exceptions).contains(item)) continue;
            item.setEnabled(enabled);
        }
    }

    /**
     * Enables the given items again once the menu is hidden, so that their shortcuts work while the
     * menu is closed; with no items given, every direct item of the menu.
     */
    protected static void restoreItems(Menu menu, MenuItem ... items) {
        for (MenuItem item : items.length == 0 ? menu.getItems() : items) {
            if (item != null && !item.isDisposed()) {
                item.setEnabled(true);
            }
        }
    }

    /**
     * In SWT an accelerator of 0 removes the item's shortcut; exceptions keep theirs.
     */
    protected static void clearAccelerators(Menu menu, MenuItem ... exceptions) {
        MenuItem[] menuItemArray = menu.getItems();
        int n = menuItemArray.length;
        for (int i = 0; i < n; ++i) {
            MenuItem item = menuItemArray[i];
            if (Arrays.asList(exceptions).contains(item)) continue;
            item.setAccelerator(0);
        }
    }

    /**
     * Each item is enabled only if both its feature and showAllFeatures are true, and update and
     * remove share isUpdateRemoveDialog. Each item's key binding is set again after its state
     * changes.
     */
    protected static void updateCollectionMenus(DocumentItems holder, CollectionFeatures features, boolean showAllFeatures) {
        holder.insertDocumentItem().setEnabled(features.isAddDocument() && showAllFeatures);
        KeyBindings.bind(holder.insertDocumentItem(), MenuAction.MAIN_MENU_COLLECTION_INSERT_DOCUMENT);
        holder.updateDialogItem().setEnabled(features.isUpdateRemoveDialog() && showAllFeatures);
        KeyBindings.bind(holder.updateDialogItem(), MenuAction.MAIN_MENU_COLLECTION_UPDATE_DIALOG);
        holder.removeDialogItem().setEnabled(features.isUpdateRemoveDialog() && showAllFeatures);
        KeyBindings.bind(holder.removeDialogItem(), MenuAction.MAIN_MENU_COLLECTION_REMOVE_DIALOG);
    }

    /**
     * With showAllFeatures false the result is false whatever the options hold; with it true and
     * only opts2.option35 set, the result is true. All three options must be non-null, here and in
     * the helpers below.
     */
    protected static boolean anyAccessFlag(boolean showAllFeatures, ConnectionOptions opts1, ConnectionOptions opts2, ConnectionOptions opts3) {
        return showAllFeatures && (opts1.option35 || opts2.option35 || opts3.option35);
    }

    protected static boolean anyEnabledFlag(boolean showAllFeatures, ConnectionOptions opts1, ConnectionOptions opts2, ConnectionOptions opts3) {
        return showAllFeatures && (opts1.option36 || opts2.option36 || opts3.option36);
    }

    protected static boolean canOpenTab(boolean showAllFeatures, ConnectionOptions opts1, ConnectionOptions opts2, ConnectionOptions opts3) {
        return showAllFeatures && (opts1.option33 || opts2.option33 || opts3.option33);
    }

    protected static boolean anyVisibleFlag(boolean showAllFeatures, ConnectionOptions opts1, ConnectionOptions opts2, ConnectionOptions opts3) {
        return showAllFeatures && (opts1.option10 || opts2.option10 || opts3.option10);
    }

    /**
     * Creates the item only when QUERY_PROFILER is allowed, so it may return null. The menu bar
     * refresh runs only when openQueryProfiler returns a non-null result.
     */
    protected static ActionMenuItem createQueryProfilerItem(Menu menu, Runnable refreshMenuBar) {
        ActionMenuItem item = MenuItems.createItemIfAllowed(menu, "Query Profiler", Feature.QUERY_PROFILER, () -> {
            if (null != AppWindow.getInstance().openQueryProfiler()) {
                refreshMenuBar.run();
            }
        });
        if (null != item) {
            item.setImage(IconRegistry.getImage(IconKey.QueryProfiler));
        }
        return item;
    }
}
