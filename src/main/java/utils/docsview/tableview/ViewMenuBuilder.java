/*
 * Builds the ShortcutTable that binds the documents table view's menu actions to handlers on the
 * view or on its actions object. Most bindings carry an enabledWhen lambda that queries
 * owner.getActionState() each time it is evaluated, so whether an action is enabled follows the
 * current state of the view. Bindings without one get no condition here. buildMenu fills one
 * table, calls the helper methods in turn to add grouped bindings, and returns the table.
 */
package utils.docsview.tableview;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.docsview.ClipboardField;
import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutTable;

public class ViewMenuBuilder {

  /**
   * Method references such as owner.getActions()::refreshDocument call owner.getActions() once,
   * when the binding is made, so those handlers stay tied to that actions object. Lambdas such as
   * the dialog and copy ones call getActions() on each run.
   */
  static ShortcutTable buildMenu(DocsTableView owner) {
    ShortcutTable menu = new ShortcutTable();
    addViewToggles(owner, menu);
    menu.bind(MenuAction.MAIN_MENU_VIEW_REFRESH_DOCUMENT)
        .enabledWhen(() -> owner.getActionState().canRefreshDocument())
        .runs(owner.getActions()::refreshDocument);
    menu.bind(MenuAction.MAIN_MENU_VIEW_REFRESH_VIEW)
        .runs(owner.getActions()::refresh);
    addFieldActions(owner, menu);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_RENAME_FIELD)
        .enabledWhen(() -> owner.getActionState().canRenameField())
        .runs(owner.getActions()::renameField);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_EDIT_VALUE)
        .enabledWhen(() -> owner.getActionState().canEditValue())
        .runs(owner.getActions()::editValue);
    // Same action as the binding above, bound again with a different condition, editing in the
    // editor, and a different handler, addNewValue.
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_EDIT_VALUE)
        .enabledWhen(() -> owner.getActionState().canEditValueInEditor())
        .runs(owner.getActions()::addNewValue);
    menu.bind(MenuAction.RESULT_VIEWS_TOGGLE_COLUMN)
        .runs(owner::toggleColumn);
    menu.bind(MenuAction.MAIN_MENU_COLLECTION_INSERT_DOCUMENT)
        .enabledWhen(() -> owner.getActionState().canInsertDocument())
        .runs(owner.getActions()::insertDocument);
    // Requires both the TOGGLE_EMBEDDED_FIELDS permission for the view's shell and a selected
    // field.
    menu.bind(MenuAction.RESULT_VIEWS_TOGGLE_EMBEDDED_FIELDS)
        .enabledWhen(() -> PermissionChecker.isAllowed(owner.getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)
          && owner.getActionState().getSelectedField().isPresent())
        .runs(owner::toggleEmbeddedFields);
    addStepActions(owner, menu);
    addCopyActions(owner, menu);
    addRemoveActions(owner, menu);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT)
        .enabledWhen(() -> owner.getActionState().canViewDocument())
        .runs(owner.getActions()::viewDocument);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT)
        .enabledWhen(() -> owner.getActionState().canEditDocument())
        .runs(owner.getActions()::editDocument);
    menu.bind(MenuAction.MAIN_MENU_EDIT_PASTE_DOCUMENTS)
        .enabledWhen(() -> owner.getActionState().canPasteDocuments())
        .runs(owner.getActions()::pasteDocuments);
    menu.bind(MenuAction.GENERAL_SELECT_ALL)
        .runs(owner::selectAll);
    // Both collection dialogs share one enabling check and are opened with false.
    menu.bind(MenuAction.MAIN_MENU_COLLECTION_UPDATE_DIALOG)
        .enabledWhen(() -> owner.getActionState().canOpenCollectionDialogs())
        .runs(() -> owner.getActions().openUpdateDialog(false));
    menu.bind(MenuAction.MAIN_MENU_COLLECTION_REMOVE_DIALOG)
        .enabledWhen(() -> owner.getActionState().canOpenCollectionDialogs())
        .runs(() -> owner.getActions().openRemoveDialog(false));
    menu.bind(MenuAction.RESULT_VIEWS_FOLLOW_REFERENCE)
        .enabledWhen(() -> owner.getActionState().canFollowReference())
        .runs(owner.getActions()::followReference);
    // The navigation bindings get no enabling condition here.
    menu.bind(MenuAction.RESULT_VIEWS_NAVIGATE_TO_FIRST_ROW).runs(owner::navigateToFirstRow);
    menu.bind(MenuAction.RESULT_VIEWS_NAVIGATE_TO_LAST_ROW).runs(owner::navigateToLastRow);
    menu.bind(MenuAction.RESULT_VIEWS_NAVIGATE_TO_FIRST_COLUMN).runs(owner::navigateToFirstColumn);
    menu.bind(MenuAction.RESULT_VIEWS_NAVIGATE_TO_LAST_COLUMN).runs(owner::navigateToLastColumn);
    return menu;
  }

  /**
   * REMOVE_FIELD is bound twice, once checked for a single field and once for several fields; both
   * run removeField.
   */
  private static void addRemoveActions(DocsTableView owner, ShortcutTable menu) {
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT)
        .enabledWhen(() -> owner.getActionState().canRemoveDocument())
        .runs(owner.getActions()::deleteDocument);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD)
        .enabledWhen(() -> owner.getActionState().canRemoveField())
        .runs(owner.getActions()::removeField);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD)
        .enabledWhen(() -> owner.getActionState().canRemoveFields())
        .runs(owner.getActions()::removeField);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS)
        .enabledWhen(() -> owner.getActionState().canRemoveMultipleDocuments())
        .runs(owner.getActions()::removeMultipleDocuments);
  }

  /**
   * ADD_FIELD is bound three times, each with its own condition and handler: addField, then
   * addColumn when a field can be added to a document, then addElement when a value can be edited.
   */
  private static void addFieldActions(DocsTableView owner, ShortcutTable menu) {
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_ADD_FIELD)
        .enabledWhen(() -> owner.getActionState().canAddField())
        .runs(owner.getActions()::addField);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_ADD_FIELD)
        .enabledWhen(() -> owner.getActionState().canAddFieldToDocument())
        .runs(owner.getActions()::addColumn);
    menu.bind(MenuAction.MAIN_MENU_DOCUMENT_ADD_FIELD)
        .enabledWhen(() -> owner.getActionState().canEditValue())
        .runs(owner.getActions()::addElement);
  }

  /**
   * Both step-into actions share the condition of stepping into either a value or a column. They
   * differ only in the flag passed to stepInto, which is true for the cell action.
   */
  private static void addStepActions(DocsTableView owner, ShortcutTable menu) {
    menu.bind(MenuAction.MAIN_MENU_VIEW_STEP_INTO_CELL)
        .enabledWhen(() -> owner.getActionState().canStepIntoValue() || owner.getActionState().canStepIntoColumn())
        .runs(() -> owner.stepInto(true));
    menu.bind(MenuAction.MAIN_MENU_VIEW_STEP_INTO_COLUMN)
        .enabledWhen(() -> owner.getActionState().canStepIntoValue() || owner.getActionState().canStepIntoColumn())
        .runs(() -> owner.stepInto(false));
    menu.bind(MenuAction.MAIN_MENU_VIEW_STEP_OUT)
        .enabledWhen(() -> owner.getActionState().canStepOut())
        .runs(owner::stepOut);
  }

  /**
   * Path, field and text copies accept one or several cells, while the raw VALUE copy needs a
   * single cell. Each passes a ClipboardField to the shared copy method.
   */
  private static void addCopyActions(DocsTableView owner, ShortcutTable menu) {
    menu.bind(MenuAction.MAIN_MENU_EDIT_COPY_PATH)
        .enabledWhen(() -> owner.getActionState().canCopyCellValue() || owner.getActionState().canCopyCellValues())
        .runs(() -> owner.getActions().copy(ClipboardField.FIELD_PATH));
    menu.bind(MenuAction.MAIN_MENU_EDIT_COPY_FIELD)
        .enabledWhen(() -> owner.getActionState().canCopyCellValue() || owner.getActionState().canCopyCellValues())
        .runs(() -> owner.getActions().copy(ClipboardField.FIELD));
    menu.bind(MenuAction.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT)
        .enabledWhen(() -> owner.getActionState().canCopyCellValue() || owner.getActionState().canCopyCellValues())
        .runs(() -> owner.getActions().copy(ClipboardField.VALUE_AS_TEXT));
    menu.bind(MenuAction.MAIN_MENU_EDIT_COPY_VALUE)
        .enabledWhen(() -> owner.getActionState().canCopyCellValue())
        .runs(() -> owner.getActions().copy(ClipboardField.VALUE));
    menu.bind(MenuAction.MAIN_MENU_EDIT_COPY_OBJECT_ID_DATE)
        .enabledWhen(() -> owner.getActionState().canCopyObjectIdDate())
        .runs(() -> owner.getActions().copy(ClipboardField.OBJECT_ID_DATE));
    menu.bind(MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT)
        .enabledWhen(() -> owner.getActionState().canCopyDocument() || owner.getActionState().canCopyDocuments())
        .runs(owner.getActions()::copyDocument);
  }

  /**
   * View mode switches, bound with no enabling condition.
   */
  private static void addViewToggles(DocsTableView owner, ShortcutTable menu) {
    menu.bind(MenuAction.MAIN_MENU_VIEW_ENABLE_TREE_VIEW).runs(owner.getActions()::enableTreeView);
    menu.bind(MenuAction.MAIN_MENU_VIEW_ENABLE_TABLE_VIEW).runs(owner.getActions()::enableTableView);
    menu.bind(MenuAction.MAIN_MENU_VIEW_ENABLE_JSON_VIEW).runs(owner.getActions()::enableJsonView);
  }
}
