package app.searchindex.ui;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.ConnectionSelectionChecks;
import app.eldanex.gui.MenuHelper;
import app.eldanex.gui.OpenConnectionsTreeView;
import app.eldanex.gui.Selection;
import t3.utils.swt.SwtUtils;
import t3.utils.connlist.CollectionNode;

/// Contributes the *Search Indexes* items to the connection tree's context
/// menu: the side-panel entry on collections, and the entries of an index
/// folder and of a single index.
///
public final class IndexMenuBuilder {

  private final OpenConnectionsTreeView host;


  public IndexMenuBuilder(OpenConnectionsTreeView host) {
    this.host = host;
  }


  /// Adds the side-panel entry to a collection node that supports search
  /// indexes.
  ///
  public void addIndexMenu(Menu menu) {
    final var selection = Selection.of(host.getSelectedData());
    final var collections = selection.filterByType(CollectionNode.class);

    // The entry is offered only for exactly one selected collection that supports search indexes.
    if (collections.size() != 1
        || !IndexGroupNode.isAvailableFor(collections.get(0))) {
      return;
    }

    final var collection = collections.get(0);

    MenuHelper.createActionItem(menu,
                                "Open Search Indexes",
                                () -> IndexNavigator.openIndexEditor(collection));
  }


  /// Adds the menu to a search indexes folder: the side-panel entry and a
  /// refresh.
  ///
  public void addIndexNodeMenu(Menu menu) {
    final var selection = Selection.of(host.getSelectedData());
    final var groups = selection.filterByType(IndexGroupNode.class);

    if (groups.size() != 1) {
      return;
    }

    final var node = groups.get(0);

    MenuHelper.createActionItem(menu,
                                "Open Search Indexes",
                                () -> IndexNavigator.openIndexEditor(node.getTarget()));
    MenuHelper.addTrailingSeparator(menu);
    // The tree is refreshed once the reload finishes, whether it succeeded or failed, back on the
    // UI thread.
    MenuHelper.createActionItem(menu, "Refresh", () ->
        node.loadIndexes().whenComplete(
            (_, _) -> SwtUtils.asyncExec(host.getControl(),
                                         () -> refresh(node))
        )
    );
  }


  /// Adds the menu to a single search index node: the side-panel entry plus
  /// *Drop Search Index*.
  ///
  public void addSearchIndexMenu(Menu menu) {
    final var selection = Selection.of(host.getSelectedData());
    final var indexes = selection.filterByType(ItemWrapper.class);

    if (indexes.size() != 1) {
      return;
    }

    final var wrapper = indexes.get(0);

    MenuHelper.createActionItem(menu,
                                "Open Search Indexes",
                                () -> IndexNavigator.openIndexEditor(wrapper.getOwner().getTarget()));
    MenuHelper.addTrailingSeparator(menu);

    // Read-only connections get no drop entry; the open entry is still offered.
    if (!ConnectionSelectionChecks.hasFlaggedConnection(wrapper)) {
      MenuHelper.createActionItem(menu, "Drop Search Index", () ->
          withIndex(wrapper.getOwner(), tab -> tab.dropIndex(wrapper.getItem()))
      );
    }
  }


  /// Opens `owner`'s collection in the side panel and runs `action` against
  /// its `SearchIndexTab`.
  ///
  /// No-op when no tab is available.
  ///
  private void withIndex(IndexGroupNode owner, Consumer<SearchIndexTab> action) {
    // The action runs only when opening yields a tab.
    IndexNavigator.openIndexEditor(owner.getTarget()).ifPresent(action);
  }


  /// Refreshes `node` and its children in the connection tree.
  private void refresh(IndexGroupNode node) {
    host.getTreeViewer().refresh(node, true);
  }
}
