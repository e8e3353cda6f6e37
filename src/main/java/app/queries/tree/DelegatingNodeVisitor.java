/*
 * Turns a node visit into an action on a SharingTreeBase. Resource, folder and invite nodes go to
 * target.handleNode. Non-resource connections, tasks and saved queries are opened directly.
 * Team-sharing, invite-source and resource nodes first check a feature permission and do nothing
 * without it. The asynchronous branches (connection fetch, saved query load) pass their result to
 * SwtUtils.runOnUi before opening a connection or a dialog.
 */
package app.queries.tree;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmarks.OpenBookmarkDialog;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.ConnectionMode;
import t3.utils.logging.TelemetryReporter;
import t3.utils.bookmarks.ui.model.BookmarkRecord;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.swt.SwtUtils;

class DelegatingNodeVisitor implements NodeVisitor {

    final SharingTreeBase target;

    DelegatingNodeVisitor(SharingTreeBase target) {
        this.target = target;
    }

    @Override
    public void visitConnection(LocalResourcesNode localResources) {
        target.handleNode(localResources);
    }

    @Override
    public void visitNodeType(SharedFolderNode sharedFolder) {
        target.handleNode(sharedFolder);
    }

    @Override
    public void visitConnectionsFolder(MongoConnectionsNode connectionsNode) {
        target.handleNode(connectionsNode);
    }

    @Override
    public void visitSqlConnectionsFolder(SqlConnectionsNode sqlNode) {
        target.handleNode(sqlNode);
    }

    @Override
    public void visitTasksFolder(TaskFolderNode taskFolder) {
        target.handleNode(taskFolder);
    }

    @Override
    public void visitQueryFolder(QueryFolderNode queryFolder) {
        target.handleNode(queryFolder);
    }

    @Override
    public void visitSharedConnection(SharedConnectionNode sharedConnectionNode) {
        // A resource connection goes to the target. Otherwise the connection is fetched
        // asynchronously and opened in MY_RESOURCES mode.
        if (sharedConnectionNode.isResource()) {
            target.handleNode(sharedConnectionNode);
        } else
            sharedConnectionNode
                    .fetchConnection()
                    .thenAccept(conn -> {
                        // A fetch that yields null ends the chain, with no telemetry and nothing
                        // opened.
                        if (conn == null) return;
                        TelemetryReporter.INSTANCE.logOpenedConnectionFromMyConnectionResources();
                        SwtUtils.runOnUi(() -> target.getApp().
                                        openConnection(conn, true, ConnectionMode.MY_RESOURCES));
                    });
    }

    @Override
    public void visitConnectionNode(ConnectionNode connectionNode) {
        // Non-resource connection nodes get no action on this path.
        if (connectionNode.isResource()) {
            target.handleNode(connectionNode);
        }
    }

    @Override
    public void visitResource(TaskNode taskNode) {
        if (taskNode.isResource()) {
            target.handleNode(taskNode);
        } else {
            // Without the TASKS permission nothing runs. A task runs into the main window's tab
            // folder only when its resource reports that it is loadable.
            if (!PermissionChecker.hasPermission(target.getShell(), Feature.TASKS)) return;
            if (taskNode.getResource().isLoadable())
                taskNode.getResource().run(AppWindow.getInstance().getTabFolder());
        }
    }

    @Override
    public void visitSavedQuery(ItemNode itemNode) {
        if (itemNode.isResource()) {
            target.handleNode(itemNode);
        } else {
            // This check takes the shell from AppWindow, whereas the other checks take it from the
            // target.
            if (!PermissionChecker.hasPermission(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) return;
            itemNode.getQueryResult()
                    .thenAccept(queryModel -> SwtUtils.runOnUi(target.tree, (Runnable) () -> {
                        // The null check runs on the UI thread. The index that the dialog's open()
                        // returns is mapped through BookmarkTab.fromOrdinal for telemetry.
                        if (queryModel == null) return;
                        int tabIndex = new OpenBookmarkDialog(AppWindow.getShell(), queryModel).open();
                        TelemetryReporter.INSTANCE.logBookmarkApplied(BookmarkTab.fromOrdinal(tabIndex),
                                BookmarkRecord.MY_QUERIES_DOUBLE_CLICK);
                    }));
        }
    }

    @Override
    public void visitTeamSharing(TeamSharingNode teamSharing) {
        if (!PermissionChecker.hasPermission(target.getShell(), Feature.TEAM_SHARING) ) return;
        // The node is reloaded first and the viewer refreshed afterwards, so the tree draws the
        // reloaded content.
        teamSharing.reload();
        target.viewer.refresh();
    }

    @Override
    public void visitInvitesNode(InvitesNode invites) {
        target.handleNode(invites);
    }

    @Override
    public void visitSharedResource(SharedResourceNode sharedResourceNode) {
        target.handleNode(sharedResourceNode);
    }

    @Override
    public void visitInviteSource(InviteSource inviteSource) {
        if (!PermissionChecker.hasPermission(target.getShell(), Feature.TEAM_SHARING) ) return;
        inviteSource.showQuickShareDetails();
    }

    @Override
    public void visitResourceNode(ResourceNode resourceNode) {
        // Without TEAM_SHARING permission the details view is silently skipped, as for invite
        // sources.
        if (!PermissionChecker.hasPermission(target.getShell(), Feature.TEAM_SHARING) ) return;
        resourceNode.showQuickShareDetails();
    }
}
