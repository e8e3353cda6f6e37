/*
 * Fills a document view's context menu from a CollectionFeatures model, using permission checks
 * and whether the panel has an id. buildMenu calls the add methods in a fixed order, and that
 * order sets the order of groups in the menu. The Field and Document submenus come first, then the
 * JSON, copy, paste, expand, reference, step, extension, visual query, refresh and dialog items.
 * Every item's selection calls a method of the DocsPanel given to the constructor. A submenu that
 * ends up empty is still shown but disabled.
 */
package app.utils.docsview;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.actions.MenuAction;
import t3.utils.swt.MenuEntry;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Builds the document context menu from view model.
 */
final class DocumentContextMenuBuilder {
    /**
     * The panel that supplies the editable state, the icons, the viewer and each action method the
     * menu items run.
     */
    private final DocsPanel context;

    DocumentContextMenuBuilder(DocsPanel context) {
        this.context = context;
    }

    void buildMenu(Menu contextMenu, CollectionFeatures model) {
        // When the panel has no id, editing items still appear but are disabled, because this flag
        // is passed to their setEnabled.
        boolean isEditable = context.hasId();
        // The Field and Document submenus are placed at positions counted up from 0. Each helper
        // returns the next free position, so with both submenus the index comes back as 2. The
        // separator goes at that position, and every later group is appended after it.
        int index = addDocumentItems(contextMenu, model, isEditable, addFieldItems(contextMenu, model, isEditable, 0));
        if (index > 0)
            new MenuItem(contextMenu, SWT.SEPARATOR, index);
        // The JSON view's own items follow the top separator only while the viewer shows JSON.
        if (getViewer().isJsonView())
            addJsonItems(contextMenu);
        addCopyItems(contextMenu, model);
        addPasteItem(contextMenu, model);
        addExpandItems(contextMenu, model);
        addFollowReferenceItem(contextMenu, model);
        addStepItems(contextMenu, model);
        addExtensionItems(contextMenu);
        addVisualQueryItem(contextMenu, model);
        addRefreshItems(contextMenu, model, isEditable);
        addDialogItems(contextMenu, model, isEditable);
    }

    private DocsView getViewer() {
        return context.viewPane;
    }

    private int addFieldItems(Menu contextMenu, CollectionFeatures model, boolean isEditable, int index) {
        // The Field submenu is left out only when the model allows removing multiple items and the
        // panel is not in tree view.
        if (!model.isRemoveMultiple() || context.isTreeView()) {
            boolean isAdded = false;
            // The label is "Array Element" when the model allows adding an element, else "Field".
            // index++ uses the current position and moves the counter on for the caller.
            MenuEntry result = SwtUtils.addEntry(contextMenu, model.isAddElement() ? "Array Element" : "Field", IconRegistry.getImage(IconKey.Field), index++);
            // The non-short-circuit |= runs every helper, so each one adds its items. The submenu
            // stays enabled if any of them reports an addition.
            isAdded |= addEditItem(result.menu, model, isEditable);
            isAdded |= addRemoveItem(result.menu, model, isEditable);
            isAdded |= addRenameItem(result.menu, model, isEditable);
            isAdded |= addAddItem(result.menu, model, isEditable);
            isAdded |= addSaveLoadItems(result.menu, model);
            if (!isAdded)
                result.item.setEnabled(false);
        }
        return index;
    }

    private boolean addEditItem(Menu contextMenu, CollectionFeatures model, boolean isEditable) {
        // The permission gate comes before the model flags, so a forbidden feature adds nothing
        // whatever the model says.
        if (!PermissionChecker.isAllowed(Feature.EDIT_VALUE_TYPE))
            return false;
        Runnable callback;
        // Editing an existing value wins over adding a new one when the model sets both flags.
        // With neither flag, no item is made and false is returned.
        if (model.isEditValue())
            callback = context::editValue;
        else if (model.isAddNewValue())
            callback = context::addNewValue;
        else
            return false;
        MenuItemBuilder.createPushItem(contextMenu).setText("Edit Value / Type...").setEnabled(isEditable)
                .withKeyBinding(MenuAction.MAIN_MENU_DOCUMENT_EDIT_VALUE).withImage(IconRegistry.getImage(IconKey.FieldEdit))
                .onSelect(callback);
        return true;
    }

    private boolean addRemoveItem(Menu contextMenu, CollectionFeatures result, boolean isEditable) {
        if (!PermissionChecker.isAllowed(Feature.REMOVE_FIELD))
            return false;
        // Only the first matching case adds an item, tried in this order: single field, then
        // multiple fields, then array element.
        if (result.isRemoveField()) {
            MenuItemBuilder.createPushItem(contextMenu).setText("Remove Field...").withKeyBinding(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD)
                .setEnabled(isEditable).withImage(context.blankIcon).onSelect(context::removeField);
            return true;
        }
        if (result.isRemoveMultiple()) {
            MenuItemBuilder.createPushItem(contextMenu).setText("Remove Fields...").setEnabled(isEditable)
                .withImage(context.blankIcon).onSelect(context::deleteSelectedItems);
            return true;
        }
        if (result.isRemoveElement())
            MenuItemBuilder.createPushItem(contextMenu).setText("Remove Element...").withKeyBinding(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD)
                .setEnabled(isEditable).withImage(context.blankIcon).onSelect(context::removeField);
        return false;
    }

    private boolean addRenameItem(Menu contextMenu, CollectionFeatures result, boolean isEditable) {
        // The item needs both the rename permission and the model's rename-key flag.
        if (!PermissionChecker.isAllowed(Feature.RENAME_FIELD) || !result.isRenameKey())
            return false;
        MenuItemBuilder.createPushItem(contextMenu).setText("Rename Field...").setEnabled(isEditable)
                .withKeyBinding(MenuAction.MAIN_MENU_DOCUMENT_RENAME_FIELD).withImage(context.blankIcon).onSelect(context::renameField);
        return true;
    }

    private boolean addAddItem(Menu contextMenu, CollectionFeatures model, boolean isEditable) {
        if (!PermissionChecker.isAllowed(Feature.ADD_FIELD))
            return false;
        String text;
        Runnable callback;
        // The cases are tried in order: array element, then key, then column. Whichever is chosen
        // shares the add-field key binding and icon; only the label and action differ.
        if (model.isAddElement()) {
            text = "Add Element...";
            callback = context::addFieldOrElement;
        }
        else if (model.isAddKey()) {
            text = "Add Field/Value...";
            callback = context::addField;
        }
        else if (model.isAddColumn()) {
            text = "Add Field (Column)...";
            callback = context::addColumn;
        }
        else
            return false;
        MenuItemBuilder.createPushItem(contextMenu).setText(text).setEnabled(isEditable)
                .withKeyBinding(MenuAction.MAIN_MENU_DOCUMENT_ADD_FIELD).withImage(IconRegistry.getImage(IconKey.FieldAdd)).onSelect(callback);
        return true;
    }

    private boolean addSaveLoadItems(Menu contextMenu, CollectionFeatures model) {
        // Only binary fields get the file save and load items, and no permission check applies to
        // them.
        if (!model.isBinaryField())
            return false;
        ActionMenuItem.addItem("Save to File...", contextMenu, (Listener) e -> context.exportBinaryField());
        ActionMenuItem.addItem("Load from File...", contextMenu, (Listener) e -> context.loadBinaryField());
        return true;
    }

    private int addDocumentItems(Menu contextMenu, CollectionFeatures model, boolean isEditable, int index) {
        boolean isAdded = false;
        // The Document submenu is always created, so this method always returns the incoming index
        // plus one.
        MenuEntry result = SwtUtils.addEntry(contextMenu, "Document", IconRegistry.getImage(IconKey.Document), index++);
        if (model.isAddDocument()) {
            MenuItemBuilder.createPushItem(result.menu).setText("Insert Document...").withKeyBinding(MenuAction.MAIN_MENU_COLLECTION_INSERT_DOCUMENT)
                .withImage(IconRegistry.getImage(IconKey.DocumentAdd)).setEnabled(isEditable).onSelect(context::insertDocument);
            isAdded = true;
        }
        // Insert, delete and view/edit items are gathered into one flag; the submenu is disabled
        // when none of them was added.
        isAdded |= addDeleteItem(result.menu, model, isEditable);
        isAdded |= addViewEditItems(result.menu, model, isEditable);
        if (!isAdded)
            result.item.setEnabled(false);
        return index;
    }

    private boolean addDeleteItem(Menu contextMenu, CollectionFeatures model, boolean isEditable) {
        String text;
        MenuAction action;
        Runnable callback;
        // Deleting the single document wins over deleting the selected documents when the model
        // sets both flags.
        if (model.isDeleteDocument()) {
            text = "Delete Document...";
            action = MenuAction.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT;
            callback = context::deleteDocument;
        }
        else if (model.isRemoveMultiple()) {
            text = "Delete Selected Documents...";
            action = MenuAction.MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS;
            callback = context::removeMultipleDocuments;
        }
        else
            return false;
        MenuItemBuilder.createPushItem(contextMenu).setText(text).withKeyBinding(action).setEnabled(isEditable)
            .withImage(context.blankIcon).onSelect(callback);
        return true;
    }

    private boolean addViewEditItems(Menu contextMenu, CollectionFeatures model, boolean isEditable) {
        boolean isAdded = false;
        // Viewing the JSON is never disabled by the editable flag; only the edit item depends on
        // it.
        if (model.isViewJson()) {
            MenuItemBuilder.createPushItem(contextMenu).setText("View Document (JSON)...")
                .withKeyBinding(MenuAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT).withImage(IconRegistry.getImage(IconKey.DocumentView))
                .onSelect(context::viewDocument);
            isAdded = true;
        }
        if (model.isEditJson()) {
            MenuItemBuilder.createPushItem(contextMenu).setText("Edit Document (JSON)...").setEnabled(isEditable)
                .withKeyBinding(MenuAction.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT).withImage(IconRegistry.getImage(IconKey.DocumentEdit)).onSelect(context::editDocument);
            isAdded = true;
        }
        return isAdded;
    }

    private void addCopyItems(Menu contextMenu, CollectionFeatures model) {
        boolean isAdded = false;
        // The Copy submenu is appended after any JSON items. isAdded is passed through each copy
        // helper so that a group adds a separator before itself only when earlier items exist.
        MenuEntry result = SwtUtils.addEntry(contextMenu, "Copy", context.copyIcon);
        if (getViewer().isJsonView()) {
            MenuItemBuilder.createPushItem(result.menu).setText("&Copy Text Selection")
                    .onSelect(() -> getViewer().getJsonView().getEditor().copy());
            isAdded = true;
        }
        isAdded = addValueCopyItems(result.menu, model, isAdded);
        isAdded = addCopySelectionItem(result.menu, model, isAdded);
        // CSV and Excel items for a single document win over those for selected documents; the two
        // differ only in the label text.
        if (model.isCopyDocumentCsv()) {
            isAdded |= addCsvExcelItems(result.menu, "Document");
        } else if (model.isCopyMultipleDocumentsCsv()) {
            isAdded |= addCsvExcelItems(result.menu, "Selected Documents");
        }
        if (!isAdded)
            result.item.setEnabled(false);
    }

    private boolean addCopySelectionItem(Menu contextMenu, CollectionFeatures model, boolean isAdded) {
        String text;
        // Single-document copy is tried first, then selected documents, then multiple values. The
        // multiple-values case adds its two items with no leading separator and returns at once.
        // When no case applies, the incoming flag is returned unchanged.
        if (model.isCopyDocument())
            text = "Copy Document";
        else if (model.isCopyMultipleDocuments())
            text = "Copy Selected Documents";
        else if (model.isCopyMultipleValues()) {
            // Copying the selected items uses ClipboardField.FIELD but shares its key binding with
            // copying a value as text.
            MenuItemBuilder.createPushItem(contextMenu).setText("Copy Selected Items")
                    .withKeyBinding(MenuAction.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT)
                    .onSelect(() -> context.copy(ClipboardField.FIELD));
            addCopyDocumentEntry(contextMenu, "Copy Selected Documents");
            return true;
        }
        else
            return isAdded;
        // The single document-copy item gets a separator only when value or JSON copy items come
        // before it.
        addSeparatorIf(contextMenu, isAdded);
        addCopyDocumentEntry(contextMenu, text);
        return true;
    }

    private void addCopyDocumentEntry(Menu contextMenu, String text) {
        // Every document-copy label runs the same copyDocument action under the same binding; the
        // label only reflects the kind of selection.
        MenuItemBuilder.createPushItem(contextMenu).setText(text).withKeyBinding(MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT).onSelect(context::copyDocument);
    }

    private boolean addCsvExcelItems(Menu contextMenu, String text) {
        boolean isAdded = false;
        // Each allowed format adds a version with headers and one without. The boolean passed to
        // copyWithFormat is true for the "no headers" version, so with both permissions four items
        // are added.
        if (PermissionChecker.isAllowed(Feature.COPY_DOCUMENT_AS_CSV)) {
            MenuItemBuilder.createPushItem(contextMenu).setText("Copy " + text + " as CSV").onSelect(() -> context.copyWithFormat(CsvExportFormat.CSV, false));
            MenuItemBuilder.createPushItem(contextMenu).setText("Copy " + text + " as CSV (no headers)").onSelect(() -> context.copyWithFormat(CsvExportFormat.CSV, true));
            isAdded = true;
        }
        if (PermissionChecker.isAllowed(Feature.COPY_DOCUMENT_FOR_EXCEL)) {
            MenuItemBuilder.createPushItem(contextMenu).setText("Copy " + text + " for Excel").onSelect(() -> context.copyWithFormat(CsvExportFormat.EXCEL, false));
            MenuItemBuilder.createPushItem(contextMenu).setText("Copy " + text + " for Excel (no headers)").onSelect(() -> context.copyWithFormat(CsvExportFormat.EXCEL, true));
            isAdded = true;
        }
        return isAdded;
    }

    private void addPasteItem(Menu contextMenu, CollectionFeatures model) {
        // Paste sits in the top-level menu, not in the Copy submenu, and appears only when the
        // model allows pasting documents.
        if (!model.isPasteDocument())
            return;
        MenuItemBuilder.createPushItem(contextMenu).setText("Paste Document(s)...").withKeyBinding(MenuAction.MAIN_MENU_EDIT_PASTE_DOCUMENTS)
            .withImage(context.pasteIcon).onSelect(context::pasteJson);
    }

    private void addExpandItems(Menu contextMenu, CollectionFeatures model) {
        // A separator comes before the expand group only when at least one of its three items will
        // follow; hasExpandItems checks the same three flags.
        if (hasExpandItems(model))
            new MenuItem(contextMenu, SWT.SEPARATOR);
        if (model.isExpand())
            MenuItemBuilder.createPushItem(contextMenu).setText("Expand").withKeyBinding(MenuAction.GENERAL_EXPAND)
                .withImage(context.blankIcon).onSelect(() -> getViewer().getTreeView().expand(false));
        if (model.isExpandRecursive())
            MenuItemBuilder.createPushItem(contextMenu).setText("Expand Recursively").withKeyBinding(MenuAction.GENERAL_EXPAND_RECURSIVELY)
                .withImage(context.blankIcon).onSelect(() -> getViewer().getTreeView().expand(true));
        if (model.isCollapse())
            MenuItemBuilder.createPushItem(contextMenu).setText("Collapse").withKeyBinding(MenuAction.GENERAL_COLLAPSE)
                .withImage(context.blankIcon).onSelect(() -> getViewer().getTreeView().collapse(false));
    }

    private boolean hasExpandItems(CollectionFeatures model) {
        return model.isExpand() || model.isCollapse() || model.isExpandRecursive();
    }

    private void addFollowReferenceItem(Menu contextMenu, CollectionFeatures model) {
        // The item needs both the follow-reference permission and the model's follow-id flag. Its
        // separator is added only together with the item.
        if (!PermissionChecker.isAllowed(Feature.FOLLOW_REFERENCE) || !model.isFollowId())
            return;
        new MenuItem(contextMenu, SWT.SEPARATOR);
        MenuItemBuilder.createPushItem(contextMenu).setText("Follow Reference").withImage(context.blankIcon)
                .withKeyBinding(MenuAction.RESULT_VIEWS_FOLLOW_REFERENCE).onSelect(context::followReference);
    }

    private void addStepItems(Menu contextMenu, CollectionFeatures model) {
        // hasStepItems also counts the embedded toggle, so the separator appears whenever
        // addEmbeddedItems will add anything, even with no step item.
        if (hasStepItems(model))
            new MenuItem(contextMenu, SWT.SEPARATOR);
        if (model.isStepInto()) {
            MenuItem stepIntoColumns = MenuItemBuilder.createPushItem(contextMenu).setText("Step Into Column")
                    .withKeyBinding(MenuAction.MAIN_MENU_VIEW_STEP_INTO_COLUMN)
                    .withImage(IconRegistry.getImage(IconKey.TableColumn))
                    .onSelect(context::hideTableColumns);
            // Step Into Column becomes the menu's SWT default item when present.
            contextMenu.setDefaultItem(stepIntoColumns);
        }
        if (model.isStepIntoIndividually())
            MenuItemBuilder.createPushItem(contextMenu).setText("Step Into Cell")
                    .withKeyBinding(MenuAction.MAIN_MENU_VIEW_STEP_INTO_CELL)
                    .withImage(IconRegistry.getImage(IconKey.TableCell))
                    .onSelect(context::showTableColumns);
        // Embedded-field items are placed between the step-into items and Step Out.
        addEmbeddedItems(contextMenu, model);
        if (model.isStepOut())
            MenuItemBuilder.createPushItem(contextMenu).setText("Step Out").withKeyBinding(MenuAction.MAIN_MENU_VIEW_STEP_OUT)
                .withImage(context.blankIcon).onSelect(context::expandAllRows);
    }

    private boolean hasStepItems(CollectionFeatures model) {
        return model.isStepInto() || model.isStepIntoIndividually() || model.isStepOut() || hasEmbeddedToggle(model);
    }

    private boolean hasEmbeddedToggle(CollectionFeatures model) {
        // The toggle needs the permission and an enabled embedded feature reported by the model;
        // both the separator logic and addEmbeddedItems rely on this one test.
        return PermissionChecker.isAllowed(Feature.TOGGLE_EMBEDDED_FIELDS) && model.findEnabledEmbeddedFeature().isPresent();
    }

    private void addEmbeddedItems(Menu contextMenu, CollectionFeatures model) {
        if (!hasEmbeddedToggle(model))
            return;
        // Toggle Embedded Documents cell item
        MenuItemBuilder builder = MenuItemBuilder.createPushItem(contextMenu);
        // get() follows the isPresent check made by hasEmbeddedToggle just above. The case picks
        // the label and icon to match the feature that is currently enabled.
        switch ((CollectionFeature) model.findEnabledEmbeddedFeature().get()) {
            case CollectionFeature.COLLECTION_SHOW_EMBEDDED_FIELDS:
                builder.setText("Show Embedded Fields").withImage(IconRegistry.getImage(IconKey.ShowEmbedded));
                break;
            case CollectionFeature.COLLECTION_HIDE_EMBEDDED_FIELDS:
                builder.setText("Hide Embedded Fields").withImage(IconRegistry.getImage(IconKey.HideEmbedded));
                break;
        }
        // The key binding and the toggle action are attached after the switch, so both labels
        // share them.
        builder.withKeyBinding(MenuAction.RESULT_VIEWS_TOGGLE_EMBEDDED_FIELDS).onSelect(context::toggleEmbeddedFields);
        // Show/hide all embedded fields
        MenuItemBuilder.createPushItem(contextMenu).setText("Show All Embedded Fields")
                .withImage(context.blankIcon).onSelect(context::collapseEmbeddedFields);
        MenuItemBuilder.createPushItem(contextMenu).setText("Hide All Embedded Fields")
                .withImage(context.blankIcon).onSelect(context::expandAllFields);
        MenuItemBuilder.createPushItem(contextMenu).setText("Restore Default View")
                .withImage(context.blankIcon).onSelect(context::collapseAllFields);
    }

    private void addExtensionItems(Menu contextMenu) {
        // Each extension registered with the viewer gets the menu in turn and may append any
        // items. They come after the step items and before the visual query item.
        for (java.util.function.Consumer<Menu> extension : getViewer().getMenuExtensions())
            extension.accept(contextMenu);
    }

    private void addVisualQueryItem(Menu contextMenu, CollectionFeatures model) {
        // Only a view with a query bar (the collection tab) has the builder.
        if (!model.isFind() || !(context instanceof LiveCollectionView view))
            return;
        new MenuItem(contextMenu, SWT.SEPARATOR);
        MenuItemBuilder.createPushItem(contextMenu).setText("Visual Query Builder")
                .withKeyBinding(MenuAction.MAIN_MENU_COLLECTION_TOGGLE_VQB)
                .withImage(IconRegistry.getImage(IconKey.VisualQueryBuilder))
                .onSelect(view::toggleVisualQuery);
    }

    private void addRefreshItems(Menu contextMenu, CollectionFeatures model, boolean isEditable) {
        // Refresh View is always present. It is enabled by the model's refresh flag, not by
        // whether the panel has an id.
        new MenuItem(contextMenu, SWT.SEPARATOR);
        MenuItemBuilder.createPushItem(contextMenu).setText("Refresh View").withKeyBinding(MenuAction.MAIN_MENU_VIEW_REFRESH_VIEW).finish()
                .setEnabled(model.isRefresh()).onSelect(context::refresh);
        // Refresh Document appears only when the model allows it, and it is disabled when the
        // panel has no id.
        if (model.isRefreshDocument())
            MenuItemBuilder.createPushItem(contextMenu).setText("Refresh Document").finish()
                    .setEnabled(isEditable).withKeyBinding(MenuAction.MAIN_MENU_VIEW_REFRESH_DOCUMENT).onSelect(context::refreshDocument);
    }

    private void addDialogItems(Menu contextMenu, CollectionFeatures model, boolean isEditable) {
        // A read-only panel never gets the update or delete dialog items, whatever the model says.
        if (context.isReadOnly())
            return;
        if (model.isUpdateRemoveDialog()) {
            new MenuItem(contextMenu, SWT.SEPARATOR);
            MenuItemBuilder.createPushItem(contextMenu).setText("Update Dialog...")
                    .withImage(IconRegistry.getImage(IconKey.ShowUpdateDialog)).setEnabled(isEditable)
                    .withKeyBinding(MenuAction.MAIN_MENU_COLLECTION_UPDATE_DIALOG)
                    .onSelect(() -> context.openUpdateDialog(false));
            MenuItemBuilder.createPushItem(contextMenu).setText("Delete Dialog...")
                    .withImage(IconRegistry.getImage(IconKey.ShowRemoveDialog)).setEnabled(isEditable)
                    .withKeyBinding(MenuAction.MAIN_MENU_COLLECTION_REMOVE_DIALOG)
                    .onSelect(() -> context.openRemoveDialog(false));
        }
    }

    /** A separator, when items come before it. */
    private static void addSeparatorIf(Menu contextMenu, boolean itemsBefore) {
        if (itemsBefore)
            new MenuItem(contextMenu, SWT.SEPARATOR);
    }

    /** The JSON view's own items: copying the text selection and selecting all text. */
    private void addJsonItems(Menu contextMenu) {
        MenuItemBuilder.createPushItem(contextMenu).setText("Select All").withKeyBinding(MenuAction.GENERAL_SELECT_ALL)
                .onSelect(() -> getViewer().getJsonView().getEditor().selectAll());
        // This separator ends the JSON group, so the Copy submenu that buildMenu appends next
        // starts its own section.
        new MenuItem(contextMenu, SWT.SEPARATOR);
    }

    /**
     * The copy items of a field: its value, its value as text, the field, its path, and the date of
     * an ObjectId. Returns whether any was added (or the incoming flag).
     */
    private boolean addValueCopyItems(Menu contextMenu, CollectionFeatures model, boolean isAdded) {
        // Without the copy-value flag nothing is added, and the incoming flag is passed on so the
        // next copy helper still knows whether JSON items came first.
        if (!model.isCopyValue())
            return isAdded;
        // A separator goes here only when the JSON text-selection copy item is already in the
        // submenu.
        addSeparatorIf(contextMenu, isAdded);
        MenuItemBuilder.createPushItem(contextMenu).setText("Copy Value").withKeyBinding(MenuAction.MAIN_MENU_EDIT_COPY_VALUE)
                .onSelect(() -> context.copy(ClipboardField.VALUE));
        MenuItemBuilder.createPushItem(contextMenu).setText("Copy Value as Text")
                .withKeyBinding(MenuAction.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT).onSelect(() -> context.copy(ClipboardField.VALUE_AS_TEXT));
        MenuItemBuilder.createPushItem(contextMenu).setText("Copy Field").onSelect(() -> context.copy(ClipboardField.FIELD));
        MenuItemBuilder.createPushItem(contextMenu).setText("Copy Path").withKeyBinding(MenuAction.MAIN_MENU_EDIT_COPY_PATH)
                .onSelect(() -> context.copy(ClipboardField.FIELD_PATH));
        // The ObjectId-as-date item is added only when the model flags the value for it; it shares
        // the same group and separator.
        if (model.isCopyIdAsDate())
            MenuItemBuilder.createPushItem(contextMenu).setText("Copy ObjectId as Date")
                    .onSelect(() -> context.copy(ClipboardField.OBJECT_ID_DATE));
        // At least four items were added on this path, so true is always returned here.
        return true;
    }
}
