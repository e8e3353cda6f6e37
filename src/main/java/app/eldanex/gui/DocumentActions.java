/*
 * Applies user add, update and remove results to open tabs and to the tree. Each public method
 * returns at once when the main shell is disposed. It then notifies every RoleListener tab
 * matching the target and afterwards updates the Users folder of the target's database node. When
 * that database node is not found, only the listeners are told.
 */
package app.eldanex.gui;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.listeners.RoleListener;
import t3.utils.access.UserInfo;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.folders.UsersNode;

/**
 * Updates the tree view in reaction of backend results.
 */
class DocumentActions extends TreeActionBase {
    DocumentActions(AppWindow appWindow) {
        super(appWindow);
    }

    public void insertDocument(ActionTarget target, UserInfo document) {
        if (AppWindow.getShell().isDisposed()) return;
        if (document == null) return;

        final Collection<RoleListener> roleListeners = TabLookup.findMatching(RoleListener.class, target).toList();
        roleListeners.forEach(e -> e.onAdded(document));

        final OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        final DatabaseNode db = findDatabaseNode(treeView, target);
        if (db == null) return;

        final UsersNode groupNode = db.getUsersNode();

        // The add step, which creates the node under the Users folder and refreshes the folder, is
        // handed to runIfAbsent with the user's name as the key.
        runIfAbsent(groupNode, document.getName(), () -> {
            new UserNode(document, groupNode);
            treeView.getTreeViewer().refresh(groupNode);
        });
    }

    public void updateDocument(ActionTarget target, String objectKey, UserInfo document) {
        if (AppWindow.getShell().isDisposed()) return;
        if (isBlankKey(objectKey, document)) return;

        final Collection<RoleListener> roleListeners = TabLookup.findMatching(RoleListener.class, target).toList();
        roleListeners.forEach(e -> e.onUpdated(objectKey, document));

        final OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        final DatabaseNode db = findDatabaseNode(treeView, target);
        if (db == null) return;

        final UsersNode groupNode = db.getUsersNode();
        // The node is looked up by objectKey, the key given with the update; an existing node
        // takes the new definition and name, otherwise a new node is added to the folder, so an
        // update for a user the tree lacks still shows it.
        acceptOrRun(groupNode.findNode(objectKey),
            item -> {
                UserNode group = (UserNode) item;
                group.getDefinition().copyFrom(document);
                group.setName(document.getName());
                treeView.getTreeViewer().refresh(group);
            },
            () -> {
                new UserNode(document, groupNode);
                treeView.getTreeViewer().refresh(groupNode);
            });
    }

    /**
     * True for a null or empty key or a null document; a key of only spaces does not count as
     * blank here.
     */
    private boolean isBlankKey(String objectKey, UserInfo document) {
        return StringUtils.isEmpty(objectKey) || document == null;
    }

    public void removeDocuments(ActionTarget target, List documentPositions) {
        if (AppWindow.getShell().isDisposed()) return;
        // An empty list does nothing, neither to listeners nor to the tree.
        if (documentPositions.isEmpty()) return;

        final Collection<RoleListener> roleListeners = TabLookup.findMatching(RoleListener.class, target).toList();
        roleListeners.forEach(e -> e.onRemoved(documentPositions));

        final OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        final DatabaseNode db = findDatabaseNode(treeView, target);
        if (db == null) return;

        final UsersNode groupNode = db.getUsersNode();
        removeAndRefresh(treeView, groupNode, documentPositions);
    }
}
