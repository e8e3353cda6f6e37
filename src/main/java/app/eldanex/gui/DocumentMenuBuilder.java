/*
 * Builds the document submenu and carries out its actions against the DocsPanel of the active tab.
 * The panel is looked up again on every click through the active-shell supplier, so an action
 * always works on whatever tab is current at that moment. Each action picks what to do from the
 * panel's CollectionFeatures. updateDocumentMenuState uses the same precedence to choose labels,
 * key bindings and enabled states, so the label a user sees matches the branch the click takes.
 * Both item groups are passed to a DocsMenuListener together with this builder.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.utils.Feature;
import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.DocsPanel;
import t3.utils.gui.ActionMenuItem;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabFolderManager;

/// Builds the "Docu&ment" menu, with document operations (view JSON, edit
/// JSON, delete) and field operations (edit value/type, remove field,
/// rename field, add field). State updates live in
/// [#updateDocumentMenuState].
public class DocumentMenuBuilder {

    /**
     * Source of the window's docs lookup through getDocs; the builder never keeps a DocsPanel
     * between calls.
     */
    private final AppWindow appWindow;
    private final Menu menu;
    /**
     * Raw supplier whose result getCurrentDocument casts to TabFolderManager; null means no active
     * tab and turns every action into a no-op.
     */
    private final Supplier activeShellSupplier;

    DocumentMenuBuilder(AppWindow appWindow, Menu menu, Supplier activeShellSupplier) {
        this.appWindow = appWindow;
        this.menu = menu;
        this.activeShellSupplier = activeShellSupplier;
    }

    /// Build the Docu&ment menu content: field items first, then a
    /// separator, then document operations.
    /// Registers a [DocsMenuListener] on the new menu.
    void buildDocumentMenu() {
        // The field group is created before the document group, so field operations appear at the
        // top of the submenu with a separator between the two groups.
        org.eclipse.swt.widgets.Menu documentMenu = MenuItems.createSubmenu(menu, "Docu&ment");
        FieldMenuItems fieldItems = createFieldMenuItems(documentMenu);
        MenuHelper.addTrailingSeparator(documentMenu);
        DocumentMenuItems documentItems = createDocumentMenuItems(documentMenu);

        // The listener gets the item records built here; they are the only handles to these items,
        // and updateDocumentMenuState needs them to change labels and bindings later.
        documentMenu.addMenuListener(new DocsMenuListener(this, documentMenu, documentItems, fieldItems));
    }

    @NotNull
    private DocumentMenuItems createDocumentMenuItems(Menu menu) {
        ActionMenuItem documentJsonItem = MenuItems.createRunnableItem(menu, "Vie&w Document (JSON)...", this::viewDocumentJson, 8);
        ActionMenuItem editDocumentJsonItem = MenuItems.createRunnableItem(menu, "Edit Document (&JSON)...", this::editDocumentJson, 8);
        MenuHelper.addTrailingSeparator(menu);
        // The initial label is only a starting value; updateDocumentMenuState rewrites it to
        // "De&lete Document" or "Delete Se&lected Items" depending on the features.
        ActionMenuItem deleteDocumentItem = MenuItems.createRunnableItem(menu,
                "&Delete Document", () -> {
                    // Same precedence as the label in updateDocumentMenuState: single-document
                    // delete wins over multi-item delete, and a panel that supports neither does
                    // nothing.
                    DocsPanel docsPanel = getCurrentDocument();
                    if (docsPanel != null) {
                        CollectionFeatures features = docsPanel.getFeatures();
                        if (features.isDeleteDocument()) {
                            docsPanel.deleteDocument();
                        } else if (features.isRemoveMultiple()) {
                            docsPanel.deleteSelectedItems();
                        }
                    }
                }, 8);
        return new DocumentMenuItems(documentJsonItem, editDocumentJsonItem, deleteDocumentItem);
    }

    /**
     * Delegates straight to the panel; whether editing is allowed is decided only by the enabled
     * state that updateDocumentMenuState sets from isEditJson and the selection.
     */
    private void editDocumentJson() {
        DocsPanel docsPanel = getCurrentDocument();
        if (docsPanel != null) {
            docsPanel.editDocument();
        }
    }

    private void viewDocumentJson() {
        DocsPanel docsPanel = getCurrentDocument();
        if (null != docsPanel) {
            docsPanel.viewDocument();
        }
    }

    @NotNull
    private FieldMenuItems createFieldMenuItems(Menu menu) {
        // The panel is resolved when the item is clicked, not when the menu is built, because the
        // lambda calls getCurrentDocument at that point.
        ActionMenuItem editValueItem = MenuItems.createItemIfAllowed(menu, "&Edit Value / Type...", Feature.EDIT_VALUE_TYPE,
                () -> editValueOrType(getCurrentDocument()));
        ActionMenuItem removeFieldItem = MenuItems.createItemIfAllowed(menu, "Re&move Field", Feature.REMOVE_FIELD,
                this::removeField);
        ActionMenuItem renameFieldItem = MenuItems.createItemIfAllowed(menu, "Re&name Field...", Feature.RENAME_FIELD,
                this::renameField);
        ActionMenuItem addFieldItem = MenuItems.createItemIfAllowed(menu, "&Add Field/Value...", Feature.ADD_FIELD,
                this::addField);
        return new FieldMenuItems(editValueItem, removeFieldItem, renameFieldItem, addFieldItem);
    }

    /// The current [DocsPanel] for the active tab, or null when no tab is active.
    @Nullable
    final DocsPanel getCurrentDocument() {
        // Stays null when the supplier yields null; callers check for that before using the panel.
        DocsPanel docsPanel =  null;
        if (null != activeShellSupplier.get()) {
            // Calls the supplier a second time; the cast fails if it yields something other than a
            // TabFolderManager.
            docsPanel = appWindow.getDocs((TabFolderManager) activeShellSupplier.get());
        }
        return docsPanel;
    }

    private void renameField() {
        DocsPanel docsPanel = getCurrentDocument();
        if (docsPanel != null) {
            docsPanel.renameField();
        }
    }

    /**
     * One method serves both labels ("Re&move Field" and "Re&move Element"); the panel's
     * removeField call is made when either feature is on.
     */
    private void removeField() {
        DocsPanel docsPanel = getCurrentDocument();
        if (docsPanel != null) {
            CollectionFeatures features = docsPanel.getFeatures();
            if (features.isRemoveField() || features.isRemoveElement()) {
                docsPanel.removeField();
            }
        }
    }

    /// Delegate "Edit Value / Type..." / "Add N&ew Value..." to the given
    /// [DocsPanel] based on its [CollectionFeatures].
    private void editValueOrType(DocsPanel docsPanel) {
        // Takes the panel as an argument so the menu lambda can resolve it at click time. Edit
        // Value is checked before Add New Value, the same order as updateEditValueState, so the
        // "Add N&ew Value..." label leads here to addNewValue.
        if (docsPanel != null) {
            CollectionFeatures features = docsPanel.getFeatures();
            if (features.isEditValue()) {
                docsPanel.editValue();
            } else if (features.isAddNewValue()) {
                docsPanel.addNewValue();
            }
        }
    }

    private void addField() {
        DocsPanel docsPanel = getCurrentDocument();
        if (docsPanel != null) {
            CollectionFeatures features = docsPanel.getFeatures();
            // The order key, element, column matches updateAddFieldState. For example, a panel
            // whose features have only isAddColumn set shows "&Add Field (Column)..." and calls
            // addColumn.
            if (features.isAddKey()) {
                docsPanel.addField();
            } else if (features.isAddElement()) {
                docsPanel.addElement();
            } else if (features.isAddColumn()) {
                docsPanel.addColumn();
            }
        }
    }

    /// Update menu item states, labels and key bindings from the current
    /// collection features.
    final void updateDocumentMenuState(DocumentMenuItems documentItems, FieldMenuItems fieldItems,
                                 CollectionFeatures features, boolean hasSingleSelection) {

        // === DOCUMENT-LEVEL OPERATIONS ===
        if (features.isDeleteDocument()) {
            // The label differs from the initial "&Delete Document" only in its mnemonic letter.
            documentItems.deleteItem().setText("De&lete Document");
            KeyBindings.bind(documentItems.deleteItem(),
                    MenuAction.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT);
            documentItems.deleteItem().setEnabled(hasSingleSelection);
            KeyBindings.bind(fieldItems.removeFieldItem(),
                    MenuAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD);
        } else if (features.isRemoveMultiple()) {
            documentItems.deleteItem().setText("Delete Se&lected Items");
            KeyBindings.bind(documentItems.deleteItem(),
                    MenuAction.MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS);
            // Enabled by the same single-selection flag as the single-document case.
            documentItems.deleteItem().setEnabled(hasSingleSelection);
        } else {
            // With neither delete feature, the item stays bound to the remove-document action but
            // is disabled.
            KeyBindings.bind(documentItems.deleteItem(), MenuAction.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT);
            documentItems.deleteItem().setEnabled(false);
            KeyBindings.bind(fieldItems.removeFieldItem(), MenuAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD);
        }

        // Viewing JSON depends only on the feature, while editing also needs a single selection.
        documentItems.editItem().setEnabled(features.isEditJson() && hasSingleSelection);
        KeyBindings.bind(documentItems.editItem(), MenuAction.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT);
        documentItems.viewItem().setEnabled(features.isViewJson());
        KeyBindings.bind(documentItems.viewItem(), MenuAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT);

        // === FIELD-SPECIFIC OPERATIONS ===
        SwtUtils.setEnabled(fieldItems.addFieldItem(), hasSingleSelection);

        // Must run after the enable step just above: when no add feature applies, it overrides
        // that state and disables the item, whatever the selection is.
        updateAddFieldState(fieldItems, features);

        updateRemoveFieldState(fieldItems, features, hasSingleSelection);

        SwtUtils.setEnabled(fieldItems.renameFieldItem(), features.isRenameKey() && hasSingleSelection);
        KeyBindings.bind(fieldItems.renameFieldItem(), MenuAction.MAIN_MENU_DOCUMENT_RENAME_FIELD);

        updateEditValueState(fieldItems, features, hasSingleSelection);
    }

    /**
     * Binds the key first in every case, so even a disabled item keeps its shortcut label; the
     * text is changed only in the two enabled branches.
     */
    private void updateEditValueState(FieldMenuItems fieldItems, CollectionFeatures features, boolean hasSingleSelection) {
        KeyBindings.bind(fieldItems.editValueItem(), MenuAction.MAIN_MENU_DOCUMENT_EDIT_VALUE);
        if (features.isEditValue()) {
            SwtUtils.setEnabled(fieldItems.editValueItem(), hasSingleSelection);
            SwtUtils.setText(fieldItems.editValueItem(), "&Edit Value / Type...");
        } else if (features.isAddNewValue()) {
            SwtUtils.setEnabled(fieldItems.editValueItem(), hasSingleSelection);
            SwtUtils.setText(fieldItems.editValueItem(), "Add N&ew Value...");
        } else {
            SwtUtils.setEnabled(fieldItems.editValueItem(), false);
        }
    }

    /**
     * When neither remove feature is set, the item is disabled and keeps the last label it was
     * given.
     */
    private void updateRemoveFieldState(FieldMenuItems fieldItems, CollectionFeatures features, boolean hasSingleSelection) {
        if (features.isRemoveField()) {
            SwtUtils.setEnabled(fieldItems.removeFieldItem(), hasSingleSelection);
            SwtUtils.setText(fieldItems.removeFieldItem(), "Re&move Field");
        } else if (features.isRemoveElement()) {
            SwtUtils.setEnabled(fieldItems.removeFieldItem(), hasSingleSelection);
            SwtUtils.setText(fieldItems.removeFieldItem(), "Re&move Element");
        } else {
            SwtUtils.setEnabled(fieldItems.removeFieldItem(), false);
        }
    }

    /**
     * Text-only changes in the enabled branches; whether the item is enabled there was already
     * decided by the caller from hasSingleSelection.
     */
    private void updateAddFieldState(FieldMenuItems fieldItems, CollectionFeatures features) {
        KeyBindings.bind(fieldItems.addFieldItem(), MenuAction.MAIN_MENU_DOCUMENT_ADD_FIELD);

        if (features.isAddKey()) {
            SwtUtils.setText(fieldItems.addFieldItem(), "&Add Field/Value...");
        } else if (features.isAddElement()) {
            SwtUtils.setText(fieldItems.addFieldItem(), "&Add Element...");
        } else if (features.isAddColumn()) {
            SwtUtils.setText(fieldItems.addFieldItem(), "&Add Field (Column)...");
        } else {
            SwtUtils.setEnabled(fieldItems.addFieldItem(), false);
        }
    }

}
