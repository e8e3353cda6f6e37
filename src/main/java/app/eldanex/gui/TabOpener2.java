package app.eldanex.gui;

import java.util.Optional;
import java.util.function.BiFunction;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.roles.RolesTab;
import t3.eldanex.gui.roles.UsersTab;
import app.utils.AskQuestionFactory;
import app.utils.PermissionChecker;
import app.utils.connman.Connection2;
import t3.utils.connman.version.ServerVersion;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.ConnectionInfo2;
import t3.utils.swt.tabs.ConnectionManager;
import t3.utils.swt.tabs.TabItem;

/**
 * Opens Users and Roles tabs for a database; servers older than 3.0.0 are refused.
 */
final class TabOpener2 {
    private static final ServerVersion MIN_SUPPORTED_VERSION = ServerVersion.of(3, 0, 0);
    private static final String NO_DATABASE_SELECTED_MESSAGE =
            "Please select a database in the connection tree in the left-hand pane.";

    private TabOpener2() {
    }

    /**
     * Returns null when no target is found or the tab cannot be opened.
     */
    static UsersTab usersTab(AppWindow appWindow) {
        return (UsersTab) findTarget(appWindow, ObjectKind.USERS)
                .map(t -> createUsersTab(appWindow, (SidebarTarget) t))
                .orElse(null);
    }

    static RolesTab rolesTab(AppWindow appWindow) {
        return (RolesTab) findTarget(appWindow, ObjectKind.ROLES)
                .map(t -> createRolesTab(appWindow, (SidebarTarget) t))
                .orElse(null);
    }

    static UsersTab createUsersTab(AppWindow appWindow, SidebarTarget target) {
        return (UsersTab) openTab(appWindow, ObjectKind.USERS, target,
                (BiFunction<ConnectionInfo2, TabItem, UsersTab>) (info, tabItem) ->
                (UsersTab) UsersTab.create(info, appWindow, target.getConnection(), target.database(), target.initialName()));
    }

    static RolesTab createRolesTab(AppWindow appWindow, SidebarTarget target) {
        return (RolesTab) openTab(appWindow, ObjectKind.ROLES, target,
                (BiFunction<ConnectionInfo2, TabItem, RolesTab>) (info, tabItem) ->
                (RolesTab) RolesTab.create(info, appWindow, target.getConnection(),
                        appWindow.getMongoApp().getUserService(), target.database(), target.initialName()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Control openTab(AppWindow appWindow, ObjectKind kind, SidebarTarget target,
            BiFunction createTab) {
        // Order matters: the permission check comes first, telemetry runs before connection
        // checks, so it is logged even if the tab is refused.
        if (! PermissionChecker.checkPermission(AppWindow.getShell(), kind.feature())) {
            return null;
        }
        kind.telemetryLogger().run();
        if (target.getConnection() == null) {
            return null;
        }
        if (! checkConnectionSupported(kind, target.getConnection())) {
            return null;
        }
        ConnectionManager tabFolder = appWindow.getTabFolder();
        ConnectionInfo2 info = tabFolder.getActiveFolder();
        TabItem tabItem = tabFolder.createTab(info);
        tabItem.setShowClose(true);
        tabItem.setText(kind.tabTitlePrefix() + target.database());
        Control control = (Control) createTab.apply(info, tabItem);
        tabItem.setControl(control);
        // refresh runs only after the tab is added, and assumes the control implements
        // AskQuestionFactory.
        tabFolder.showTab(tabItem);
        ((AskQuestionFactory) control).refresh();
        return control;
    }

    private static boolean checkConnectionSupported(ObjectKind kind, Connection2 connection) {
        // A closed connection first needs the user to give a server version; a refusal aborts.
        if (! connection.isOpen()) {
            if (! AppWindow.promptServerVersion(AppWindow.getShell(), connection, kind.dialogTitle())) {
                return false;
            }
        }
        if (connection.isAtLeast(MIN_SUPPORTED_VERSION)) {
            return true;
        }
        MessageDialog.openInformation(AppWindow.getShell(), kind.dialogTitle(),
                "We are very sorry!\n\n" + PermissionChecker.getProductName()
                        + " currently supports " + kind.unsupportedVersionFeatureDescription()
                        + " for MongoDB 3.0 and later.");
        return false;
    }

    // Prefers the active tab's database, then falls back to the sidebar selection.
    private static Optional findTarget(AppWindow appWindow, ObjectKind kind) {
        return currentTarget(appWindow).or(() -> findSidebarTarget(appWindow.getTreeView(), kind));
    }

    /**
     * Empty when there is no active tab, the tree is collapsed, or the tab's database is not
     * connected.
     */
    private static Optional currentTarget(AppWindow appWindow) {
        ConnectionManager tabFolder = appWindow.getTabFolder();
        ConnectionInfo info = appWindow.getTreeStats(tabFolder);
        if ((info == null) || appWindow.isTreeCollapsed()) {
            return Optional.empty();
        }
        if (info.getConnection() == null || !info.getConnection().isConnected() || info.getDatabaseName() == null) {
            return Optional.empty();
        }
        return Optional.of(new SidebarTarget(info.getConnection(), info.getDatabaseName(), null));
    }

    private static Optional findSidebarTarget(OpenConnectionsTreeView sidebar, ObjectKind kind) {
        TreeItem[] selections = sidebar.getSelectedItems();
        boolean noSelection = AppWindow.hasNoSelection(selections);
        Object data = noSelection ? null : selections[0].getData();
        // Single selection means exactly one selected item.
        ResolveResult result = resolveSelection(kind, data, noSelection, ! noSelection && (selections.length == 1));
        if (result.hasError()) {
            showSidebarError(sidebar, kind, result.getErrorMessage());
            return Optional.empty();
        }
        return Optional.of(result.getTarget());
    }

    /**
     * Errors in order: nothing selected, selection not resolvable, then a database the kind
     * rejects.
     */
    static ResolveResult resolveSelection(ObjectKind kind, Object data, boolean noSelection, boolean singleSelection) {
        if (noSelection) {
            return ResolveResult.error(NO_DATABASE_SELECTED_MESSAGE);
        }
        Optional resolved = kind.resolveSidebarTarget(data, singleSelection);
        if (resolved.isEmpty()) {
            return ResolveResult.error(kind.unresolvedSelectionMessage());
        }
        return (ResolveResult) kind.unsupportedTargetMessage(((SidebarTarget) resolved.get()).database())
                .map(ResolveResult::error)
                .orElseGet(() -> ResolveResult.ok((SidebarTarget) resolved.get()));
    }

    private static void showSidebarError(OpenConnectionsTreeView sidebar, ObjectKind kind, String errorMessage) {
        MessageDialogs.showWarning(sidebar.getControl().getShell(), kind.sidebarDialogTitle(), errorMessage);
        // Focus goes back to the tree so the user can fix the selection.
        sidebar.getControl().setFocus();
    }
}
