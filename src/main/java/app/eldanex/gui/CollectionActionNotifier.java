/*
 * Keeps open role tabs and the connection tree in step after a role is created, updated or
 * removed. Each notify method returns at once if the main shell is disposed. It then tells every
 * matching RolesTab, and only afterwards edits the roles folder of the database node found for the
 * context. Tabs are therefore updated even when no tree node matches.
 */
package app.eldanex.gui;

import java.util.List;

import t3.eldanex.gui.roles.RolesTab;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.nodes.RoleGrantItem;
import t3.utils.access.Role;

class CollectionActionNotifier extends TreeActionBase {
    CollectionActionNotifier(AppWindow appWindow) {
        super(appWindow);
    }

    public void notifyCreated(ActionTarget context, Role item) {
        if (AppWindow.getShell().isDisposed() || item == null) {
            return;
        }

        TabLookup.findMatching(RolesTab.class, context).forEach((role) -> role.onRoleInserted(item));
        OpenConnectionsTreeView workspace = appWindow.getLayoutManager().getTreeView();
        DatabaseNode dbNode = this.findDatabaseNode(workspace, context);
        if (dbNode == null) return;
        RolesNode rawDb = dbNode.getRolesNode();

        // The new item is added through runIfAbsent, keyed on the role name, and the folder
        // refresh runs inside the same callback.
        runIfAbsent(rawDb, item.getName(), () -> {
            rawDb.addItem(new RoleGrantItem(item, rawDb));
            workspace.getTreeViewer().refresh(rawDb);
        });
    }

    public void notifyUpdated(ActionTarget context, Role item) {
        if (AppWindow.getShell().isDisposed() || item == null) {
            return;
        }

        TabLookup.findMatching(RolesTab.class, context).forEach((role) -> role.onRoleUpdated(item));
        OpenConnectionsTreeView workspace = appWindow.getLayoutManager().getTreeView();
        DatabaseNode dbNode = this.findDatabaseNode(workspace, context);
        if (dbNode == null) return;
        RolesNode rawDb = dbNode.getRolesNode();

        // findNode looks the role up by name. The first callback casts the found node to
        // RoleGrantItem, swaps in the new role and refreshes only that node. The fallback callback
        // adds a fresh item and refreshes the whole roles folder.
        this.acceptOrRun(rawDb.findNode(item.getName()), existing -> {
            ((RoleGrantItem) existing).setRole(item);
            workspace.getTreeViewer().refresh(existing);
        }, () -> {
            rawDb.addItem(new RoleGrantItem(item, rawDb));
            workspace.getTreeViewer().refresh(rawDb);
        });
    }

    public void notifyRemoved(ActionTarget context, List names) {
        // names must not be null; an empty list returns before any tab or tree work.
        if (AppWindow.getShell().isDisposed() || names.isEmpty()) {
            return;
        }

        TabLookup.findMatching(RolesTab.class, context).forEach((role) -> role.removeRolesByName(names));
        OpenConnectionsTreeView workspace = appWindow.getLayoutManager().getTreeView();
        DatabaseNode dbNode = this.findDatabaseNode(workspace, context);
        if (dbNode == null) return;
        this.removeAndRefresh(workspace, dbNode.getRolesNode(), names);
    }
}
