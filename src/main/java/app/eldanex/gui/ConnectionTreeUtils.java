package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import lombok.experimental.UtilityClass;
import t3.eldanex.gui.query.SavedQueriesTab;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.results.ResultTab;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import app.utils.CTabUtils;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.TabItem;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.workspace.tab.ManagedTab;

/**
 * This class holds utilities and helpers for the connection tree.
 *
 */
@UtilityClass
final class ConnectionTreeUtils {

  /**
   * Closes all open queries for the specified collection node
   *
   * @param collNode the collection node
   */
  static void disposeQueries(RevealTarget collNode, ActionTarget target) {
    // Tab folders that are null or already disposed are skipped before their items are read.
    TabFolderManager.openTabFolders().stream()
        .filter(f -> !AppWindow.isNullOrDisposed(f))
        .flatMap(f -> Arrays.stream(f.getTabItems()))
        .filter(item -> isRemovableItem(item, target, collNode))
        .forEach(TabItem::dispose);
  }

  private static boolean isRemovableItem(TabItem item, ActionTarget target, RevealTarget collNode) {
    TabContent content = item.getContent();
    if (content instanceof ConnectionInfo) {
      ConnectionInfo ci = (ConnectionInfo) content;
      // A tab is closed only if it both fits the node kind and matches the target's connection and
      // database.
      if (!isShownFor(collNode, content)) {
        return false;
      }
      if (!TabLookup.matchesConnection(ci, target)) {
        return false;
      }
      final String name = nameOf(collNode, ci);
      if (isSameNamedItem(collNode, content, name)) {
        return true;
      }
      // Names are compared exactly; an empty name from nameOf matches only an empty target name.
      return name.equals(ci.getTargetName());
    }
    return false;
  }

  static boolean isSameNamedItem(RevealTarget collNode, TabContent content, String name) {
    // A view-based aggregation editor is matched by its view name rather than by its target name.
    if (collNode instanceof ViewNode && content instanceof AggregationEditor) {
      AggregationEditor copyNode = (AggregationEditor) content;
      if (copyNode.isViewBased() && name.equals(copyNode.getViewName())) {
        return true;
      }
    }
    return false;
  }

  @NotNull static String nameOf(RevealTarget collNode, ConnectionInfo ci) {
    final String newName; // the item to search for
    // Result tabs are keyed by the node's parent name, all others by the node's own name.
    if (ci instanceof ResultTab) {
      newName = collNode.getParentName();
    } else {
      newName = collNode.getName();
    }
    // Never returns null, so callers can call equals on the result.
    return newName != null ? newName : "";
  }

  static boolean isShownFor(RevealTarget collNode, TabContent ci) {
    if (isAccessibleToApp(collNode, ci)) {
      return true;
    }
    if (isAccessibleToServer(collNode, ci)) {
      return true;
    }
    // Editor and query editor tabs fit any node type; the name check then decides.
    if (ci instanceof ActivatableWidget) {
      return true;
    }
    return ci instanceof SavedQueriesTab;
  }

  private static boolean isAccessibleToApp(RevealTarget collNode, TabContent ci) {
    return collNode instanceof CollectionNode
        && (ci instanceof CollectionTab
        || ci instanceof ResultTab);
  }

  private static boolean isAccessibleToServer(RevealTarget collNode, TabContent ci) {
    return collNode instanceof ViewNode
        && (ci instanceof ViewTab || ci instanceof AggregationEditor);
  }

  /**
   * Closes the tabs bound to the selected connection and reinitializes its other managed tabs.
   *
   * @param connection The selected connection object
   * @return false if a tab could not be closed, true otherwise.
   */
  static boolean refreshConnection(MongoServerConnection connection) {
    // A disposed shell or null connection counts as success, since there is nothing to close.
    if (AppWindow.getShell().isDisposed()) {
      return true;
    }

    if (null == connection) {
      return true;
    }
    try {
      final Pair<List<TabItem>, List<ManagedTab>> newItems = collectConnectionItems(connection);
      final List<TabItem> tabItemList = newItems.getFirst();

      final List<ManagedTab> managed = newItems.getSecond();

      final boolean allClosed = CTabUtils.closeTabItems(new ArrayList<>(tabItemList));
      // Managed tabs are reinitialized only when every bound tab closed.
      if (!allClosed) {
        // It implies at least one tab can't be closed.
        return false;
      }
      for (ManagedTab item : managed) {
        item.reinitialize();
      }
    } catch (Exception ex) {
      Logger.error(ex);
    }
    return true;
  }

  /**
   * For the given connection it will collect all the opened tabs and build a pair of relative tab items
   * and those items to be reinitialized.
   *
   * @param connection conn
   * @return a pair of items
   */
  static Pair<List<TabItem>, List<ManagedTab>> collectConnectionItems(MongoServerConnection connection) {
    final List<TabItem> tabItemList = new ArrayList<>();
    final List<ManagedTab> managed = new ArrayList<>();
    for (TabItem tab : (Iterable<TabItem>) TabLookup.allOpenItems()::iterator) {
      // Assumes every registered tab's content is a ConnectionInfo, else the cast fails.
      ConnectionInfo ci = (ConnectionInfo) tab.getContent();
      MongoServerConnection conn = ci.getConnection();
      // Reference equality: only tabs holding this exact connection object are collected.
      if (conn != connection) {
        continue;
      }
      // A tab that closes with the connection is never also reinitialized.
      if (ci.closesWithConnection()) {
        tabItemList.add(tab);
      } else if (ci instanceof ManagedTab) {
        managed.add((ManagedTab) ci);
      }
    }
    return new Pair<>(tabItemList, managed);
  }

  /**
   * Restores the connection of the tabs that have none but carry the UUID of the given connection.
   *
   * @param connection the connection whose tabs are restored
   */
  static void closeConnectionTabs(MongoServerConnection connection) {
    AppWindow.getInstance().getMongoApp()
        .resetConnectionState();

    for (TabItem tab : (Iterable<TabItem>) TabLookup.allOpenItems()::iterator) {
      if (tab.getContent() instanceof ConnectionInfo) {
        ConnectionInfo ci = (ConnectionInfo) tab.getContent();
        if (belongsTo(ci, connection.getId())) {
          ci.restoreConnection();
        }
      }
    }
  }

  static boolean belongsTo(ConnectionInfo info, UUID connUuid) {
    // Only tabs without a live connection whose stored UUID equals this one are restored.
    return (info.getConnection() == null && Objects.equals(info.getConnectionUuid(), connUuid));
  }

  static void flushRoutines() {
    TabFolderManager.reset();
  }

  static void refreshOpenTabs() {
    TabLookup.allItems()
        .filter(RefreshableTab.class::isInstance)
        .map(RefreshableTab.class::cast)
        .forEach(RefreshableTab::refresh);
  }
}
