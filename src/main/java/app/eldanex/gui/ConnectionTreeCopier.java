/*
 * Handles copy commands from the connection tree by checking a feature permission, choosing a path
 * by the type of the selected node, and asking a state object built from the selection whether
 * copying is allowed. Folder and database copies store the chosen nodes in a fresh IndexCollection
 * on the tree view's history field, then show a dialog that explains how to paste. Single-item
 * copies are handed to the tree view's selection or search handler. The history field is shared
 * with the tree view, so each folder or database copy replaces whatever an earlier copy left
 * there.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Tree;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.TreeContentProvider;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.ViewsNode;

final class ConnectionTreeCopier {

    /**
     * Tree view that owns the selection and the shared history that serves as the copy buffer.
     */
    private final OpenConnectionsTreeView treeContext;
    /**
     * Supplies the state builders whose option11 flag decides whether a copy may start.
     */
    private final ServiceLocator dataProvider;
    /**
     * Used only for its shell, which the permission checks need.
     */
    private final Tree tree;

    ConnectionTreeCopier(OpenConnectionsTreeView treeContext,
                         ServiceLocator dataProvider, Tree tree) {
        this.treeContext = treeContext;
        this.dataProvider = dataProvider;
        this.tree = tree;
    }

    /**
     * Entry point for a copy command: the permission comes first, then both type dispatches run on
     * the first selected node. Each dispatch matches at most one node type, so a node of an
     * unlisted type does nothing.
     */
    void onCopyRequested() {
        if (!PermissionChecker.isAvailable(this.tree.getShell(), 
                Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object selected = this.treeContext.getFirstSelected();
        this.checkCollectionLike(selected);
        this.checkItemLike(selected);
    }

    /**
     * Folder-like nodes: a database copies its collections, and the tables, buckets and views
     * folders copy their contents.
     */
    private void checkCollectionLike(Object selected) {
        if (selected instanceof DatabaseNode) {
            this.checkCollectionCopy();
        } else if (selected instanceof TablesNode) {
            this.checkDatabaseCopy();
        } else if (selected instanceof BucketsNode) { 
            this.checkBucketCopy();
        } else if (selected instanceof ViewsNode) { 
            this.checkViewCopy();
        }
    }

    /**
     * Builds the selection from the tree view's selected data and the current history. The copy
     * runs only when the resulting state has option11 set, and copyCollections then repeats the
     * permission check.
     */
    private void checkCollectionCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getDatabaseStates().buildValueState(sel, this.treeContext.history).option11) {
            copyCollections();
        }
    }

    private void checkDatabaseCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getCollectionFolderStates().forStandardTab(sel, this.treeContext.history).option11) {
            copyCollectionsFromDatabase();
        }
    }

    private void checkBucketCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getCollectionFolderStates().forQueryTab(sel, this.treeContext.history).option11) {
            this.copyBuckets();
        }
    }

    private void checkViewCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getCollectionFolderStates().forTableTab(sel, this.treeContext.history).option11) {
            this.copyViews();
        }
    }

    /**
     * Leaf-like nodes: procedures, collections, views and info labels go to the selection handler,
     * and indexes go to the search handler, each behind its own state check.
     */
    private void checkItemLike(Object selected) {
        if (selected instanceof ProcedureNode) {
            this.checkServerCopy();
        } else if (selected instanceof CollectionNode) {
            this.checkDatabaseItemCopy();
        } else if (selected instanceof ViewNode) {
            this.checkSchemaCopy();
        } else if (selected instanceof InfoLabelItem) {
            this.checkTableCopy();
        } else if (selected instanceof IndexNode) {
            this.checkDocumentCopy();
        }
    }

    /**
     * Unlike most checks here, the import state is built from the selection alone, without the
     * history.
     */
    private void checkServerCopy() {
        Selection sel =Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getCollectionStates().buildImportState(sel).option11) {
            this.treeContext.selectionHandler.copyProcedures();
        }
    }

    private void checkDatabaseItemCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getCollectionStates().buildCollectionState(sel, this.treeContext.history).option11) {
            this.treeContext.selectionHandler.copyCollections();
        }
    }

    private void checkSchemaCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getCollectionStates().buildDocumentState(sel).option11) {
            this.treeContext.selectionHandler.copyViews();
        }
    }

    private void checkTableCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        if (this.dataProvider.getCollectionStates().buildEditState(sel, this.treeContext.history).option11) {
            this.treeContext.selectionHandler.copyBuckets();
        }
    }

    private void checkDocumentCopy() {
        Selection sel = Selection.of(this.treeContext.getSelectedData());
        // The index state's showIndexHint flag, not option11, gates this copy.
        if (this.dataProvider.getIndexStates().buildStateForList(sel).showIndexHint) {
            // Selected indexes go to the index copier, which records them for a later paste.
            this.treeContext.searchHandler.copySelected();
        }
    }

    /**
     * Copies every selected database node into a new history for pasting on another server. Items
     * in the selection that are not database nodes are dropped by the filter.
     */
    void copyDatabasesWithDialog() {
        if (!PermissionChecker.isAvailable(this.tree.getShell(), 
                Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        List<?> selectedItems = this.treeContext.getSelectedConnections();
        // Replacing the history drops any earlier copy; the lambda below then fills this new
        // instance.
        this.treeContext.history = new IndexCollection();
        selectedItems.stream().filter(item -> item instanceof DatabaseNode)
                .map(item -> (DatabaseNode) item)
                .forEach(collection -> {
                    // Databases that were never expanded get their children loaded first
                    if (collection.isEmpty()) {
                        ((TreeContentProvider) this.treeContext.getTreeViewer()
                                .getContentProvider()).getChildren(collection);
                    }
                    // Each added database also sets pending, so the history is marked pending as
                    // soon as one database is added.
                    this.treeContext.history.databases.add(collection);
                    this.treeContext.history.pending = true;
                });
        String dialogText = "How to copy databases between servers:\n\nRight-click your target server, then choose \"Paste Database\".";
        // Every dialog in this class offers a single OK button.
        MessageDialogs.showChoiceWithLabel(AppWindow.getShell(), "Copy Databases",
                dialogText, 2, "CopyDataBasesBetweenServers",
                new String[]{IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Copies the collections of one selected database. It returns without a dialog when the
     * permission is missing, when the single selection is not a database, or when the database
     * still has no collections after loading.
     */
    void copyCollections() {
        if (!PermissionChecker.isAvailable(
                this.tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object selected = this.treeContext.getSingleSelected();
        if (!(selected instanceof DatabaseNode)) {
            return;
        }
        DatabaseNode database = (DatabaseNode) selected;
        // Databases that were never expanded get their collections loaded first, and at once
        if (database.isEmpty()) {
            // The connection loads the collections first, then the node loads with the tree
            // viewer's refresh method as its callback.
            database.getConnection().loadCollections(database.getName(), false, null, false);
            database.load(this.treeContext.getTreeViewer()::refresh);
        }
        // A database without collections has nothing to copy.
        if (database.isEmpty()) {
            return;
        }
        // Only the database node itself is stored; unlike copyDatabasesWithDialog, pending is not
        // set here.
        this.treeContext.history = new IndexCollection();
        this.treeContext.history.databases.add(database);
        String dialogText = "How to copy collections between databases:\n\nRight-click your target database, then choose \"Paste Collections\".";
        MessageDialogs.showChoiceWithLabel(AppWindow.getShell(), "Copy Collections",
                dialogText, 2, "copy_collections",
                new String[]{IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * A container cannot be copied when the selection was not of the expected folder type (null),
     * when its contents were never loaded, or when it holds no items. Example: an expanded but
     * empty views folder returns true, so no history is created and no dialog appears.
     */
    private boolean isCopyUnavailable(ContainerNode container) {
        return container == null || !container.isLoaded() 
                || container.getItems().isEmpty();
    }

    /**
     * Shared path for the three folder copies: permission, then availability, then a fresh history
     * whose matching field the consumer fills with the container's item list, then the help
     * dialog. All three kinds pass the same dialog label.
     */
    private void copyWithDialog(ContainerNode container,
                                BiConsumer consumer,
                                String dialogTitle, String dialogMessage) {
        if (!PermissionChecker.isAvailable(this.tree.getShell(), 
                Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        if (this.isCopyUnavailable(container)) {
            return;
        }
        this.treeContext.history = new IndexCollection();
        // The raw BiConsumer receives the history first and the item list second, matching the
        // casts in the callers.
        consumer.accept(this.treeContext.history, container.getItems());
        MessageDialogs.showChoiceWithLabel(AppWindow.getShell(), dialogTitle, dialogMessage, 2, 
                "copy_collections",
                new String[]{IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * A selection of another type becomes null, which copyWithDialog rejects after its permission
     * check.
     */
    void copyCollectionsFromDatabase() {
        Object selected = this.treeContext.getSingleSelected();
        TablesNode node =
            (selected instanceof TablesNode) ? (TablesNode) selected : null;
        String dialogTitle = "Copy Collections";
        String dialogMessage = "How to copy collections between databases:\n\nRight-click your target database, then choose \"Paste Collections\".";
        this.copyWithDialog(node,
                (BiConsumer<IndexCollection, List>) (history, 
                        collections) -> history.collections = collections, 
                        dialogTitle, dialogMessage);
    }

    /**
     * Same flow as copyCollectionsFromDatabase, writing the buckets folder's items into
     * history.buckets.
     */
    void copyBuckets() {
        Object selected = this.treeContext.getSingleSelected();
        BucketsNode node =
                (selected instanceof BucketsNode) ? (BucketsNode) selected : null;
        String dialogTitle = "Copy Buckets";
        String dialogMessage = "How to copy buckets between databases:\n\nRight-click your target database, then choose \"Paste Buckets\".";
        this.copyWithDialog(node,
                (BiConsumer<IndexCollection, List>) (history, buckets) -> history.buckets = buckets, 
                dialogTitle, dialogMessage);
    }

    /**
     * Same flow again, writing the views folder's items into history.views.
     */
    void copyViews() {
        Object selected = this.treeContext.getSingleSelected();
        ViewsNode node =
                (selected instanceof ViewsNode) ? (ViewsNode) selected : null;
        String dialogTitle = "Copy Views";
        String dialogMessage = "How to copy views between databases:\n\nRight-click your target database, then choose \"Paste Views\".";
        this.copyWithDialog(node,
                (BiConsumer<IndexCollection, List>) (history, views) -> history.views = views, 
                        dialogTitle, dialogMessage);
    }
}
