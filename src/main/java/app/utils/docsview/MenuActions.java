/*
 * Builds the ShortcutTable for the documents view by binding each menu action to a handler method.
 * Most actions also get an enablement condition. The add methods each cover a group of actions,
 * and addCopyActions calls addPathActions first. Conditions are built by when() over a supplier,
 * so enablement is decided each time it is queried, from the view's selection state at that
 * moment. Document and collection commands go to the CommandHandler. Selection, expand, collapse
 * and row navigation go to the DragHost.
 */
package app.utils.docsview;

import static t3.utils.actions.MenuAction.*;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import t3.utils.shortcuts.ShortcutTable;

public class MenuActions {

    public static ShortcutTable buildMenu(CommandHandler menuHandler, DragHost viewHandler) {
        ShortcutTable table = new ShortcutTable();
        // The method reference captures viewHandler now, but it calls getSelectionState on every
        // get(), so the conditions never see a stale state.
        Supplier<CollectionFeatures> features = viewHandler::getSelectionState;
        addViewModeActions(menuHandler, table, features);
        addEditActions(menuHandler, table, features);
        addCopyActions(menuHandler, table, features);
        addDatabaseActions(menuHandler, table, features);
        addPasteActions(menuHandler, table, features);
        addNavigationActions(viewHandler, table, features);
        addReferenceActions(menuHandler, viewHandler, table, features);
        return table;
    }

    /**
     * The tree, table and JSON view switches and the view refresh have no enabledIf condition.
     * Only refreshing the document is gated, by isRefreshDocument.
     */
    private static void addViewModeActions(CommandHandler handler, ShortcutTable t, Supplier<CollectionFeatures> features) {
        t.bind(MAIN_MENU_VIEW_ENABLE_TREE_VIEW)
                .handle(handler::enableTreeView);
        t.bind(MAIN_MENU_VIEW_ENABLE_TABLE_VIEW)
                .handle(handler::enableTableView);
        t.bind(MAIN_MENU_VIEW_ENABLE_JSON_VIEW)
                .handle(handler::enableJsonView);
        t.bind(MAIN_MENU_VIEW_REFRESH_DOCUMENT)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isRefreshDocument))
                .handle(handler::refreshDocument);
        t.bind(MAIN_MENU_VIEW_REFRESH_VIEW)
                .handle(handler::refresh);
    }

    /**
     * Adding a field is allowed when either isAddElement or isAddKey holds. Renaming, editing a
     * value and inserting a document each check one flag of their own.
     */
    private static void addEditActions(CommandHandler handler, ShortcutTable t, Supplier<CollectionFeatures> features) {
        t.bind(MAIN_MENU_DOCUMENT_ADD_FIELD)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) f -> f.isAddElement() || f.isAddKey()))
                .handle(handler::addField);
        t.bind(MAIN_MENU_DOCUMENT_RENAME_FIELD)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isRenameKey))
                .handle(handler::renameField);
        t.bind(MAIN_MENU_DOCUMENT_EDIT_VALUE)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isEditValue))
                .handle(handler::editValue);
        t.bind(MAIN_MENU_COLLECTION_INSERT_DOCUMENT)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isAddDocument))
                .handle(handler::insertDocument);
    }

    /**
     * Binds the copy actions through addPathActions, then the remove, edit-document and
     * view-document actions, each gated by its own flag.
     */
    private static void addCopyActions(CommandHandler handler, ShortcutTable t, Supplier<CollectionFeatures> features) {
        addPathActions(handler, t, features);
        t.bind(MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isDeleteDocument))
                .handle(handler::deleteDocument);
        t.bind(MAIN_MENU_DOCUMENT_REMOVE_FIELD).enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isRemoveElement))
                .handle(handler::removeField);
        t.bind(MAIN_MENU_DOCUMENT_REMOVE_FIELD)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isRemoveField))
                .handle(handler::removeField);
        t.bind(MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isRemoveMultiple))
                .handle(handler::removeMultipleDocuments);
        t.bind(MAIN_MENU_DOCUMENT_EDIT_DOCUMENT)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isEditJson))
                .handle(handler::editDocument);
        t.bind(MAIN_MENU_DOCUMENT_VIEW_DOCUMENT)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isViewJson))
                .handle(handler::viewDocument);
    }

    /**
     * Binds pasting documents, gated by isPasteDocument.
     */
    private static void addDatabaseActions(CommandHandler handler, ShortcutTable t, Supplier<CollectionFeatures> features) {
        t.bind(MAIN_MENU_EDIT_PASTE_DOCUMENTS)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isPasteDocument))
                .handle(handler::pasteDocuments);
    }

    /**
     * The update and remove dialogs share the isUpdateRemoveDialog condition, and each is opened
     * with false.
     */
    private static void addPasteActions(CommandHandler handler, ShortcutTable t, Supplier<CollectionFeatures> features) {
        t.bind(MAIN_MENU_COLLECTION_UPDATE_DIALOG)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isUpdateRemoveDialog))
                .handle(() -> handler.openUpdateDialog(false));
        t.bind(MAIN_MENU_COLLECTION_REMOVE_DIALOG)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isUpdateRemoveDialog))
                .handle(() -> handler.openRemoveDialog(false));
    }

    /**
     * The expand and collapse bindings pass true for the recursive variants and false otherwise.
     * None of these navigation actions has an enablement condition.
     */
    private static void addNavigationActions(DragHost viewHandler, ShortcutTable t, Supplier<CollectionFeatures> features) {
        t.bind(GENERAL_SELECT_ALL)
                .handle(viewHandler::selectAll);
        t.bind(GENERAL_EXPAND)
                .handle(() -> viewHandler.expand(false));
        t.bind(GENERAL_EXPAND_RECURSIVELY)
                .handle(() -> viewHandler.expand(true));
        t.bind(GENERAL_COLLAPSE)
                .handle(() -> viewHandler.collapse(false));
        t.bind(GENERAL_COLLAPSE_RECURSIVELY)
                .handle(() -> viewHandler.collapse(true));
    }

    /**
     * Copy path, field and value-as-text are enabled for a single value or for several. Copy value
     * needs isCopyValue alone. For example, with only isCopyMultipleValues true, the first three
     * are enabled and copy value is not. Copy document accepts a single document or several.
     */
    private static void addPathActions(CommandHandler handler, ShortcutTable t, Supplier<CollectionFeatures> features) {
        t.bind(MAIN_MENU_EDIT_COPY_PATH)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) f -> f.isCopyValue() || f.isCopyMultipleValues()))
                .handle(() -> handler.copy(ClipboardField.FIELD_PATH));
        t.bind(MAIN_MENU_EDIT_COPY_FIELD)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) f -> f.isCopyValue() || f.isCopyMultipleValues()))
                .handle(() -> handler.copy(ClipboardField.FIELD));
        t.bind(MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) f -> f.isCopyValue() || f.isCopyMultipleValues()))
                .handle(() -> handler.copy(ClipboardField.VALUE_AS_TEXT));
        t.bind(MAIN_MENU_EDIT_COPY_OBJECT_ID_DATE)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isCopyIdAsDate))
                .handle(() -> handler.copy(ClipboardField.OBJECT_ID_DATE));
        t.bind(MAIN_MENU_EDIT_COPY_VALUE)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isCopyValue))
                .handle(() -> handler.copy(ClipboardField.VALUE));
        t.bind(MAIN_MENU_EDIT_COPY_DOCUMENT)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) f -> f.isCopyDocument() || f.isCopyMultipleDocuments()))
                .handle(handler::copyDocument);
    }

    /**
     * Following a reference needs isFollowId and goes to the CommandHandler. Jumping to the first
     * or last row is ungated and handled by the DragHost.
     */
    private static void addReferenceActions(CommandHandler handler,
                                            DragHost viewHandler,
                                            ShortcutTable t, Supplier<CollectionFeatures> features) {
        t.bind(RESULT_VIEWS_FOLLOW_REFERENCE)
                .enabledIf(when(features, (Predicate<CollectionFeatures>) CollectionFeatures::isFollowId))
                .handle(handler::followReference);
        t.bind(RESULT_VIEWS_NAVIGATE_TO_FIRST_ROW)
                .handle(viewHandler::navigateToFirstRow);
        t.bind(RESULT_VIEWS_NAVIGATE_TO_LAST_ROW)
                .handle(viewHandler::navigateToLastRow);
    }

    /** Enabled while the view's selection state allows the action. */
    private static BooleanSupplier when(Supplier<CollectionFeatures> features, Predicate<CollectionFeatures> allowed) {
        // The selection state is fetched again on every call. A null state disables the action
        // without calling the predicate.
        return () -> {
            CollectionFeatures state = features.get();
            return state != null && allowed.test(state);
        };
    }
}
