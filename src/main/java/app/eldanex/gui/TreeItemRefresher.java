/*
 * Keeps the connection tree in step with index changes: refreshItems handles removed indexes and
 * updateAfterEdit an added one. Both return at once if the main shell is disposed. Otherwise they
 * detach or attach the index on its owning CollectionNode and refresh that node in the tree
 * viewer. For a collection with buckets, or one named with the "system.buckets." prefix, they then
 * select its counterpart collection and publish TIMESERIES_INDEX_MODIFIED on the IndexEventBus.
 * Removals gather such collections in a set first, so a batch of removals publishes the event
 * once.
 */
package app.eldanex.gui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import t3.eldanex.gui.index.IndexTabEvent;
import t3.eldanex.gui.index.IndexEventBus;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.IndexNode;

/**
 * Refreshes TreeViewer items in response to indexes being added or removed.
 */
class TreeItemRefresher {

  private final AppWindow appWindow;

  TreeItemRefresher(final AppWindow appWindow) {
    this.appWindow = appWindow;
  }

  /**
   * @param nodes  Indexes removed from their collections.
   */
  public void refreshItems(final List<IndexNode> nodes) {
    if (AppWindow.getShell().isDisposed())
      return;
    // A set, so several removed indexes from one collection leave a single entry and that
    // collection's counterpart is selected only once.
    final Set<CollectionNode> modified = new HashSet<CollectionNode>();

    for (IndexNode index : nodes) {
      refreshAndCollect(index, modified);
    }
    processBuckets(modified);
  }

  /**
   * Detaches the index from its collection and collects time-series and bucket collections for later.
   */
  private void refreshAndCollect(IndexNode index, Set<CollectionNode> modified) {
    final var collection = index.getOwner().getCollectionNode();
    // An index whose owner has no collection node is skipped entirely, without being detached or
    // refreshed.
    if (collection == null) {
      return;
    }
    collection.detachIndex(index);

    final OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();

    treeView.getTreeViewer().refresh(collection, true);
    treeView.getTreeViewer().update(collection, null);
    // For example, a collection "weather" with buckets and a collection "system.buckets.weather"
    // are each collected, as each has a counterpart to select.
    if (collection.hasBuckets() || collection.getName().startsWith("system.buckets.")) {
      modified.add(collection);
    }
  }

  /**
   * Selects the counterpart of each modified time-series or bucket collection and announces the index change.
   */
  private void processBuckets(final Set<CollectionNode> modified) {
    // The event is published once per call, and only when at least one collection was collected.
    if (CollectionUtils.isNotEmpty(modified)) {
      modified.forEach(this::selectBucketNode);
      IndexEventBus.getInstance().publish(IndexTabEvent.TIMESERIES_INDEX_MODIFIED);
    }
  }

  private void selectBucketNode(final CollectionNode collection) {
    if (collection.getName().startsWith("system.buckets.")) {
      final var bucket = collection;
      // For example, "system.buckets.weather" leads to selecting the collection "weather".
      var collectionNode = bucket.getDatabase().findCollection(bucket.getName().replace("system.buckets.", ""));
      appWindow.getTreeView().setSelectedItem(collectionNode, true);
    } else {
      // For example, "weather" leads to selecting "system.buckets.weather".
      var procedureNode = collection.getDatabase().findBucketCollection("system.buckets." + collection.getName());
      appWindow.getTreeView().setSelectedItem(procedureNode, true);
    }
  }

  /**
   * @param node Index added to its collection.
   */
  public void updateAfterEdit(IndexNode node) {
    if (AppWindow.getShell().isDisposed())
      return;
    final var collection = node.getOwner().getCollectionNode();
    collection.attachIndex(node);

    final OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();

    // The whole database node is refreshed here, whereas removals refresh only the collection
    // node.
    treeView.getTreeViewer().refresh(collection.getDatabase(), true);
    treeView.getTreeViewer().update(collection, null);

    // hasBuckets is tested first, so a collection matching both tests takes the first branch;
    // either branch publishes the event once through selectInTree.
    if (collection.hasBuckets()) {
      final var preimage = collection.getDatabase().findBucketCollection("system.buckets." + collection.getName());
      selectInTree(treeView, preimage);
    } else if (collection.getName().startsWith("system.buckets.")) {
      final var preimage = collection.getDatabase().findCollection(collection.getName().replace("system.buckets.", ""));
      selectInTree(treeView, preimage);
    }
  }

  private static void selectInTree(final OpenConnectionsTreeView treeView, final CollectionNode collection) {
    treeView.setSelectedItem(collection, true);
    IndexEventBus.getInstance().publish(IndexTabEvent.TIMESERIES_INDEX_MODIFIED);
  }
}
