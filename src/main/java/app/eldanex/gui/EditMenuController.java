/*
 * Builds the Edit menu and keeps its copy, paste and preferences items in step with the tab folder
 * that the context supplier currently returns. populateEditMenu creates the submenu and the copy
 * and paste items. Except on macOS, it also adds a separator and a Preferences item, then hands
 * all items to an EditMenuListener. The update methods relabel or disable items from the current
 * DocsPanel, its CollectionFeatures and any ResultTab. Every action reads the context again
 * through getContext when it runs, rather than capturing it when the menu is built.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

import t3.eldanex.gui.results.ResultTab;
import app.utils.PlatformUtils;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionUtils;
import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.ClipboardField;
import app.utils.docsview.DocsPanel;
import t3.utils.gui.ActionMenuItem;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.tabs.TabFolderManager;

public class EditMenuController {

    final AppWindow appWindow;
    private final Menu editMenu;
    /**
     * Raw supplier: getContext casts its result to TabFolderManager, so anything else it yields
     * fails with a ClassCastException at the first menu action.
     */
    private final Supplier contextSupplier;
    private final ShortcutTable shortcutTable;

    EditMenuController(AppWindow appWindow, Menu editMenu, Supplier contextSupplier, ShortcutTable shortcutTable) {
        this.appWindow = appWindow;
        this.editMenu = editMenu;
        this.contextSupplier = contextSupplier;
        this.shortcutTable = shortcutTable;
    }

    /**
     * The copy items are created first so they sit at the top, and the listener is added last,
     * once every item it receives exists. On macOS, preferencesItem stays null and is passed to
     * the listener as null.
     */
    void populateEditMenu() {
        Menu menu = MenuItems.createSubmenu(editMenu, "&Edit");
        CopyMenuItems items = createCopyActions(menu);
        ActionMenuItem preferencesItem = null;
        if (!PlatformUtils.isMac()) {
            MenuHelper.addTrailingSeparator(menu);
            preferencesItem = addPreferencesItem(menu);
        }
        menu.addMenuListener(new EditMenuListener(this, menu, preferencesItem, items));
    }

    @NotNull
    private CopyMenuItems createCopyActions(Menu menu) {
        // Prefers the docs panel of the current context. Only when there is no panel does it copy
        // the selection of a ResultTab, and with neither present the click does nothing.
        ActionMenuItem copyText = MenuItems.createRunnableItem(menu, "&Copy Value As Text", () -> {
            DocsPanel docsPanel = AppWindow.getInstance().getDocs(getContext());
            if (docsPanel!=null) {
                docsPanel.copy(ClipboardField.VALUE_AS_TEXT);
            }
            else {
                ResultTab resultTab = AppWindow.getInstance().getTabOf(getContext(), ResultTab.class);
                if(null != resultTab) {
                    resultTab.copySelection();
                }
            }
        }, 8);

        // These four items share copyValue and differ only in the ClipboardField they pass.
        ActionMenuItem copyValue = MenuItems.createRunnableItem(menu, "Copy Val&ue", () -> copyValue(getContext(), ClipboardField.VALUE), 8);
        ActionMenuItem copyField = MenuItems.createRunnableItem(menu, "Copy &Field", () -> copyValue(getContext(), ClipboardField.FIELD), 8);
        ActionMenuItem copyFieldPath = MenuItems.createRunnableItem(menu, "Copy Field &Path", () -> copyValue(getContext(), ClipboardField.FIELD_PATH), 8);
        ActionMenuItem copyObjectIdDate = MenuItems.createRunnableItem(menu, "Copy ObjectId Date", () -> copyValue(getContext(), ClipboardField.OBJECT_ID_DATE), 8);
        // Document copy and paste act only on a docs panel; without one they do nothing.
        ActionMenuItem copyDocument = MenuItems.createRunnableItem(menu, "Copy &Document", () -> {
            DocsPanel docsPanel = AppWindow.getInstance().getDocs(getContext());
            if (docsPanel!=null) {
                docsPanel.copyDocuments();
            }
        }, 8);
        ActionMenuItem pasteDocument = MenuItems.createRunnableItem(menu, "&Paste Document(s)", () -> {
            DocsPanel docsPanel = AppWindow.getInstance().getDocs(getContext());
            if (docsPanel!=null) {
                docsPanel.pasteDocuments();
            }
        }, 8);
        return new CopyMenuItems(copyText, copyValue, copyField, copyFieldPath,
            copyObjectIdDate,
            copyDocument, pasteDocument);
    }

    /**
     * Casts on every call, so each action sees the supplier's present value rather than the one
     * from menu construction.
     */
    final TabFolderManager getContext() {
        return (TabFolderManager) contextSupplier.get();
    }

    /**
     * Binds the MAIN_MENU_EDIT_PREFERENCES shortcut from the table before attaching the listener
     * that opens the dialog.
     */
    protected ActionMenuItem addPreferencesItem(Menu menu) {
        ActionMenuItem item = MenuItems.createLabelItem(menu, "&Preferences...");
        KeyBindings.bind(item, MenuAction.MAIN_MENU_EDIT_PREFERENCES, shortcutTable);
        item.addSelectionListener(new ActivateShellListener(this));
        return item;
    }

    private void copyValue(TabFolderManager connection, ClipboardField mode) {
        DocsPanel docsPanel = AppWindow.getInstance().getDocs(connection);
        if (docsPanel!=null) {
            docsPanel.copy(mode);
        }
    }

    /**
     * Single-document copy wins over multi-document copy: with both flags set, the label is "Copy
     * &Document". With neither flag set, the item is disabled and its label is left as it was.
     */
    protected void updateDocumentItem(CopyMenuItems items, CollectionFeatures features) {
        if (features.isCopyDocument()) {
            items.getCopyDocumentItem().setText("Copy &Document");
        }
        else if (features.isCopyMultipleDocuments()) {
            items.getCopyDocumentItem().setText("Copy Selected &Documents");
        }
        else {
            items.getCopyDocumentItem().setEnabled(false);
        }
    }

    /**
     * These methods only change labels or disable items; nothing here enables an item. In JSON
     * view the field, value and path items are disabled whatever the features say. The ObjectId
     * date item follows isCopyIdAsDate whenever a panel exists, so it can stay enabled even in
     * JSON view.
     */
    protected void updateFieldItems(CopyMenuItems items, DocsPanel docsPanel, CollectionFeatures features) {
        if (docsPanel != null) {
            if (docsPanel.isJsonView()) {
                items.getCopyFieldItem().setText("Copy &Field");
                items.getCopyFieldItem().setEnabled(false);
                items.getCopyValueItem().setEnabled(false);
                items.getCopyFieldPathItem().setEnabled(false);
            }
            else if (features.isCopyValue()) {
                items.getCopyFieldItem().setText("Copy &Field");
            }
            else {
                items.getCopyFieldItem().setEnabled(false);
                items.getCopyValueItem().setEnabled(false);
                items.getCopyFieldPathItem().setEnabled(false);
            }
            items.getCopyObjectIdDateItem().setEnabled(features.isCopyIdAsDate());
        }
        else {
            items.getCopyFieldItem().setEnabled(false);
            items.getCopyValueItem().setEnabled(false);
            items.getCopyFieldPathItem().setEnabled(false);
            items.getCopyObjectIdDateItem().setEnabled(false);
        }
    }

    /**
     * A restricted connection disables the item before any label is chosen. With no docs panel,
     * the null settings from getConnection are passed to isRestricted as they are.
     */
    protected void updateCopyItem(CopyMenuItems items, DocsPanel docsPanel, CollectionFeatures features, ResultTab resultTab) {
        if (isExcluded(getConnection(docsPanel))) {
            items.getCopyValueAsTextItem().setEnabled(false);
        }
        else {
            MenuItem item = items.getCopyValueAsTextItem();
            String label = pickCopyLabel(docsPanel, features, resultTab);
            if (label!=null) {
                item.setText(label);
            }
            else {
                item.setEnabled(false);
            }
        }
    }

    /**
     * The docs panel takes precedence: with both a panel and a ResultTab present, the label comes
     * from textForCopy and may still be null, which disables the item.
     */
    private String pickCopyLabel(DocsPanel docsPanel, CollectionFeatures features, ResultTab resultTab) {
        if (docsPanel != null) {
            return textForCopy(docsPanel, features);
        }
        else if (resultTab != null) {
            return "&Copy";
        }
        return null;
    }

    /**
     * JSON view always gets "&Copy". Otherwise single-value copy beats multi-value copy, and null
     * means neither is supported.
     */
    private String textForCopy(DocsPanel docsPanel, CollectionFeatures features) {
        if (docsPanel.isJsonView()) {
            return "&Copy";
        }
        else if (features.isCopyValue()) {
            return "&Copy Value As Text";
        }
        else if (features.isCopyMultipleValues()) {
            return "&Copy Selected Items";
        }
        else {
            return null;
        }
    }

    /**
     * Returns null for a null panel, so updateCopyItem covers the no-panel case without its own
     * check.
     */
    private ConnectionSettings getConnection(DocsPanel docsPanel) {
        if (docsPanel == null) {
            return null;
        }
        else {
            return docsPanel.getConnection().getSettings();
        }
    }

    private boolean isExcluded(ConnectionSettings settings) {
        return ConnectionUtils.isRestricted(settings);
    }
}
