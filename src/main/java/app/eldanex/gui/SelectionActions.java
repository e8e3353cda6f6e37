/*
 * Carries out connection-tree commands on whatever OpenConnectionsTreeView reports as selected,
 * covering stored functions, users and role assignments. Each command reads the selection, casts
 * it to the node type it expects, and returns early on an empty or wrong-sized selection. Dialogs
 * or service calls then run on the window's shell. Results are reported to the window's status
 * panel as an ActionTarget built from the node's connection and database name. For multi-item
 * operations, the target is taken from the first selected item, and the batch service calls
 * deliver their callbacks through the shell display's asyncExec.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

import t3.eldanex.gui.storedfunctions.FunctionDialogs;
import t3.eldanex.gui.storedfunctions.FunctionManagerPanel;
import t3.eldanex.gui.roles.UserDialog;
import t3.eldanex.gui.roles.dialogs.RoleDialog;
import t3.eldanex.gui.roles.dialogs.DialogMode;
import t3.utils.access.RoleType;
import t3.utils.access.UserInfo;
import t3.utils.access.Role;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.nodes.RoleGrantItem;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.folders.FunctionsNode;

/// Perform actions on the currently-selected tree items, as indicated by
/// [OpenConnectionsTreeView].
final class SelectionActions {

    /**
     * Supplies both the selected node data and the FunctionManagerPanel used by the function
     * commands.
     */
    private final OpenConnectionsTreeView selectionSource;
    private final AppWindow appWindow;

    /**
     * Shared prompt texts; confirmAction uses the title directly and builds the message from the
     * selection count and the first item's name.
     */
    private static final ConfirmDialogTexts DROP_USER_PROMPT =
            new ConfirmDialogTexts("Drop User", "Drop", "user", "users");
    private static final ConfirmDialogTexts REMOVE_ROLES_PROMPT =
            new ConfirmDialogTexts("Remove Roles", "Remove", "role", "roles");

    SelectionActions(OpenConnectionsTreeView selectionSource, AppWindow appWindow) {
        this.selectionSource = selectionSource;
        this.appWindow = appWindow;
    }

    /// Open a new function tab in the function manager panel. No-ops unless
    /// exactly one item is selected.
    void activateSingleSelection() {
        Object[] selected = selectionSource.getSelectedData();
        // The selected item itself is not used; it only gates the action, and the new tab goes to
        // the panel from getSelectionDetails.
        if (selected == null || selected.length != 1) {
            return;
        }

        FunctionManagerPanel managerPanel = selectionSource.getSelectionDetails();
        if (managerPanel != null) {
            managerPanel.openNewFunctionTab();
        }
    }

    /// Delete the selected stored functions (single or multiple).
    void deleteSelectedFunctions() {
        Object[] functions = selectionSource.getSelectedData();
        if (functions == null || functions.length == 0) {
            return;
        }

        FunctionManagerPanel managerPanel = selectionSource.getSelectionDetails();
        if (managerPanel != null) {
            // No confirmation here, unlike removeFunctions; every selected item must be a
            // ProcedureNode, or the stream's cast throws.
            managerPanel.removeFunctions(Arrays.stream(functions)
                    .map(ProcedureNode.class::cast)
                    .map(ProcedureNode::getName)
                    .collect(Collectors.toList()));
        }
    }

    /// Rename the single selected stored function.
    void renameFunction() {
        Object[] selected = selectionSource.getSelectedData();
        if (selected == null || selected.length != 1) {
            return;
        }

        // Assumes the single selection is a ProcedureNode; any other type throws
        // ClassCastException.
        ProcedureNode function = (ProcedureNode) selected[0];
        String oldName = function.getName();

        String newName = FunctionDialogs.askNewName(AppWindow.getShell(), oldName);
        // A null name ends the command before any service call. confirmOverwrite is an argument to
        // renameFunction, so its prompt appears before the service call starts.
        if (newName == null) {
            return;
        }

        // Do the work, report a successful rename.
        appWindow.getMongoApp().getFunctionDataService().renameFunction(
                function.getConnection(), function.getDatabaseName(), oldName, newName,
                FunctionDialogs.confirmOverwrite(AppWindow.getShell(), newName),
                success -> {
                    // Only a true result is reported; failures go to the exception dialog through
                    // the separate throwable callback.
                    if (success) {
                        appWindow.getStatusPanel().functionRenamed(
                                new ActionTarget(function.getConnection(), function.getDatabaseName()), oldName, newName);
                    }
                },
                throwable -> FunctionDialogs.showException(AppWindow.getShell(), throwable));
    }

    /// Remove the selected stored functions, after confirmation.
    void removeFunctions() {
        Object[] functions = selectionSource.getSelectedData();
        if (functions == null || functions.length == 0) {
            return;
        }
        // Casting all items first means a mixed selection fails before the confirmation dialog is
        // shown.
        List<ProcedureNode> functionItems = Arrays.stream(functions)
                .map(ProcedureNode.class::cast)
                .collect(Collectors.toList());
        List<String> functionNames = functionItems.stream()
                .map(ProcedureNode::getName)
                .collect(Collectors.toList());
        // Enough info to specify a target.
        FunctionsNode fn_node = (FunctionsNode) functionItems.get(0).getParent();
        // Confirm.
        String prompt = FunctionDialogs.formatFunctionList(functionNames);
        // Declining ends the command with nothing sent to the service.
        if (!FunctionDialogs.confirmRemove(
                AppWindow.getShell(), prompt)) {
            return;
        }
        // Connection and database come from the first function's parent folder, so the whole list
        // of names is deleted from that one database.
        appWindow.getMongoApp().getFunctionDataService().deleteFunctions(
                fn_node.getConnection(), fn_node.getDatabaseName(), functionNames,
                () ->
                    appWindow.getStatusPanel().functionsRemoved(
                            new ActionTarget(fn_node.getConnection(), fn_node.getDatabaseName()), functionNames),
                // Report any exception.
                throwable -> MessageDialogs.showThrowableError(
                        AppWindow.getShell(), "Remove functions", "Failed to remove function(s).", throwable));
    }

    /// Open the role editor dialog and deliver the result to a success callback.
    /// Pass null role for add-new, otherwise pass a role for edit.
    private void openRoleEditor(MongoServerConnection conn, String database, UserInfo role, Consumer<UserInfo> success) {
        // A null role means add mode: a fresh UserInfo with an empty name and the given database,
        // and a true add flag. Otherwise the passed object is edited.
        UserDialog dlg = new UserDialog(AppWindow.getShell(), appWindow.getMongoApp().getUserService(), conn,
                role == null ? new UserInfo("", database) : role, role == null);
        // The callback receives the dialog's user only on OK; cancelling reports nothing.
        if (dlg.open() == Window.OK) {
            success.accept(dlg.getUser());
        }
    }

    /// Fetch a single selection from the tree, cast to the expected type.
    /// Does nothing unless exactly one item is selected.
    private <T> void withSingleSelection(Class<T> itemType, Consumer<T> consumer) {
        Object[] selected = selectionSource.getSelectedData();
        if (selected == null || selected.length != 1) {
            return;
        }
        // Class.cast throws ClassCastException when the single item is not of the requested type.
        consumer.accept(itemType.cast(selected[0]));
    }

    /// Add a new entry under the single selected [UsersNode].
    void addRolesToUser() {
        // The new user is reported against the UsersNode's own connection and database.
        withSingleSelection(UsersNode.class, node ->
                openRoleEditor(node.getConnection(), node.getDatabaseName(), null, newRole ->
                        appWindow.getStatusPanel().userAdded(
                                new ActionTarget(node.getConnection(), node.getDatabaseName()),
                                newRole)));
    }

    /// Edit a copy of the single selected [UserNode]'s definition.
    void updateUserRoles() {
        // The node's current name is reported together with the dialog result, so the status panel
        // receives both the old name and the edited definition.
        withSingleSelection(UserNode.class, group ->
                openRoleEditor(group.getConnection(), group.getDatabaseName(), group.getDefinition().copy(),
                        srcRole -> appWindow.getStatusPanel().userUpdated(
                                new ActionTarget(group.getConnection(), group.getDatabaseName()),
                                group.getName(),
                                srcRole)));
    }

    /// Pop up a confirmation dialog for a destructive action.
    private boolean confirmAction(ConfirmDialogTexts prompts, int selectionCount, String defaultName) {
        // Returns the yes/no answer; callers treat false as cancel.
        return MessageDialogs.confirmYesNo(AppWindow.getShell(),
                prompts.dialogTitle(), prompts.formatMessage(selectionCount, defaultName));
    }

    /// Collect a set of selected items of a given type, after confirming the
    /// operation. Return null if selection is empty or not confirmed.
    private <T> List<T> confirmSelection(Class<T> itemType, Function<T, String> defaultName, ConfirmDialogTexts prompts) {
        Object[] userSelection = selectionSource.getSelectedData();
        if (userSelection == null || userSelection.length == 0) {
            return null;
        }
        // Every item is cast before the dialog opens, so one item of another type aborts the whole
        // command.
        List<T> selectedItems = Arrays.stream(userSelection)
                .map(itemType::cast)
                .collect(Collectors.toList());
        // Only the first item's name is shown. For example, dropping users a, b and c passes count
        // 3 and name "a".
        if (!confirmAction(prompts, selectedItems.size(), defaultName.apply(selectedItems.get(0)))) {
            return null;
        }
        return selectedItems;
    }

    /// Drop the selected users, after confirmation.
    void dropUsers() {
        List<UserNode> userGroups = confirmSelection(
                UserNode.class, group -> group.getDefinition().getName(), DROP_USER_PROMPT);
        if (userGroups == null) {
            return;
        }

        // The definitions sent to the service are the same list whose names are reported in both
        // callbacks.
        List<UserInfo> roles = userGroups.stream()
                .map(UserNode::getDefinition)
                .collect(Collectors.toList());
        // The display is captured here, on the calling thread, so the service can post its
        // callbacks to it later.
        Display display = AppWindow.getShell().getDisplay();
        // The first user's parent folder fixes the connection and database for the whole batch.
        UsersNode clusterUserNode = (UsersNode) userGroups.get(0).getParent();
        appWindow.getMongoApp().getUserService().dropUsers(
                clusterUserNode.getConnection(), clusterUserNode.getDatabaseName(),
                roles,
                droppedRoles ->
                    appWindow.getStatusPanel().usersDropped(
                            new ActionTarget(clusterUserNode.getConnection(), clusterUserNode.getDatabaseName()),
                            roles.stream().map(UserInfo::getName).collect(Collectors.toList())),
                (dropped, error, exception) -> {
                    // The failure callback reports the names of every requested user before
                    // showing the error dialog.
                    appWindow.getStatusPanel().usersDropped(
                            new ActionTarget(clusterUserNode.getConnection(), clusterUserNode.getDatabaseName()),
                            roles.stream().map(UserInfo::getName).collect(Collectors.toList()));
                    // Stays empty when no failing entry is passed, and the message then shows
                    // empty quotes.
                    String roleName = "";
                    if (error != null) {
                        roleName = error.getName();
                    }
                    MessageDialogs.showThrowableError(
                            AppWindow.getShell(), "Drop Users",
                            "Failed to drop user \"" + roleName + "\"", exception);
                },
                // Callbacks run on the UI thread.
                display::asyncExec);
    }

    /// Add a new role assignment to the selected database, via UI.
    void addRoleAssignment() {
        Object[] selected = selectionSource.getSelectedData();
        if (selected == null || selected.length != 1) {
            return;
        }
        // Cast to DatabaseNode; any other single selection throws ClassCastException.
        DatabaseNode block = (DatabaseNode) selected[0];

        RoleDialog dlg = new RoleDialog(AppWindow.getShell(),
                appWindow.getMongoApp().getUserService(),
                DialogMode.ADD_NEW_2_6);
        dlg.setConnection(block.getConnection());
        // The new role starts with an empty name in the selected database and is typed as USER
        // before the dialog opens.
        Role newGrant = new Role("", block.getDatabaseName());
        newGrant.setType(RoleType.USER);
        dlg.setRole(newGrant);
        // roleAdded is called only on OK, with the role the dialog returns.
        if (dlg.open() == Window.OK) {
            appWindow.getStatusPanel().roleAdded(
                    new ActionTarget(block.getConnection(), block.getDatabaseName()),
                    dlg.getRole());
        }
    }

    /// Edit the selected role assignment, via UI. Non-user assignments are
    /// shown read-only.
    void editRoleAssignment() {
        Object[] selected = selectionSource.getSelectedData();
        if (selected == null || selected.length != 1) {
            return;
        }
        RoleGrantItem selectedGrant = (RoleGrantItem) selected[0];

        Role existingGrant = selectedGrant.getGrant();
        DialogMode mode;
        // Any type other than USER opens in view mode, so only user-defined roles can be edited.
        if (!existingGrant.getType().equals(RoleType.USER)) {
            mode = DialogMode.VIEW_2_6;
        }
        else {
            mode = DialogMode.EDIT_2_6;
        }

        RoleDialog dlg = new RoleDialog(AppWindow.getShell(),
                appWindow.getMongoApp().getUserService(),
                mode);
        dlg.setConnection(selectedGrant.getConnection());
        dlg.setRole(existingGrant);
        if (dlg.open() == Window.OK) {
            // An OK in view mode changes nothing and is not reported.
            if (mode != DialogMode.VIEW_2_6) {
                appWindow.getStatusPanel().roleUpdated(
                        new ActionTarget(selectedGrant.getConnection(), selectedGrant.getDatabaseName()),
                        dlg.getRole());
            }
        }
    }

    /// Remove the selected roles from their database, after confirmation.
    void removeRoles() {
        List<RoleGrantItem> grantItems = confirmSelection(
                RoleGrantItem.class, roleItem -> roleItem.getGrant().getName(), REMOVE_ROLES_PROMPT);
        if (grantItems == null) {
            return;
        }
        List<Role> grantsToRemove = grantItems.stream()
                .map(RoleGrantItem::getGrant)
                .collect(Collectors.toList());
        Display display = AppWindow.getShell().getDisplay();
        // The first grant's database node supplies the connection and database for every grant in
        // the batch.
        DatabaseNode block = grantItems.get(0).getDatabaseNode();
        // Only the connection is passed to the service; the database name appears only in the
        // status target.
        appWindow.getMongoApp().getUserService().dropRoles(
                block.getConnection(),
                grantsToRemove,
                removedGrants ->
                    appWindow.getStatusPanel().rolesRemoved(
                            new ActionTarget(block.getConnection(), block.getDatabaseName()),
                                    removedGrants.stream().map(Role::getName).collect(Collectors.toList())),
                (removed, error, exception) -> {
                    // The failure callback reports just the roles the service lists as removed,
                    // then names the failing one.
                    appWindow.getStatusPanel().rolesRemoved(
                            new ActionTarget(block.getConnection(), block.getDatabaseName()),
                            removed.stream().map(Role::getName).collect(Collectors.toList()));
                    String roleName = "";
                    if (error != null) {
                        roleName = error.getName();
                    }
                    MessageDialogs.showThrowableError(
                            AppWindow.getShell(), "Remove Roles",
                            "Failed to remove role \"" + roleName + "\"", exception);
                },
                // Callbacks run on the UI thread.
                display::asyncExec);
    }
}
