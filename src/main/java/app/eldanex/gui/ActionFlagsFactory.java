/*
 * Works out which tree actions are enabled for the current selection and returns them as
 * ConnectionOptions. forStandardTab, forTableTab and forQueryTab each call computeFlags with a
 * container node class and an IndexCollection predicate, then copy nine ActionFlags getters into
 * option fields. forImportTab computes its options inline for SystemCollectionsNode entries.
 * isSingleConnection serves both paths and looks at the whole selection, not the filtered list.
 * When no node of the expected type is selected, the ConnectionOptions is returned as constructed.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.function.Predicate;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.ViewsNode;

/**
 * Фабрика создания boolean-флагов в зависимости от текущего состояния выделения.
 */
public final class ActionFlagsFactory {

  /**
   * Returns null when the selection holds no node of containerClass, and callers then keep every
   * option at its default. Example: one loaded TablesNode with 3 items, no remote or flagged
   * connection and a passing predicate makes every computed value true, apart from
   * properConnectionNode, which also depends on isSingleConnection. Selecting two such nodes sets
   * singleContainer false, and with it canExport, hasRows, extraRules and extraForRemoveAll.
   */
  private static ActionFlags computeFlags(Selection currentSelection,
      Class containerClass, IndexCollection containerIndices,
      Predicate containerIndicesPredicate) {
    List selectionList = currentSelection.filterByType(containerClass);
    // True only if every selected item is of containerClass, so a mixed selection never counts as
    // a single container even when just one node matches.
    boolean selectionConsistent = currentSelection.allOfType(containerClass);

    if (selectionList.isEmpty()) {
      return null;
    }
    //----------------------- все подключения локальные
    boolean properSelection = !ConnectionSelectionChecks.anyRemoteConnection(selectionList);
    //----------------------- есть флагированное подключение
    boolean hasConnections = ConnectionSelectionChecks.anyFlaggedConnection(selectionList);
    //----------------------- выделена только одна нода правильного типа
    boolean singleContainer = selectionList.size() == 1 && selectionConsistent;
    // The casts run only when singleContainer holds, and isLoaded is tested before getItems, so an
    // unloaded node counts as having no rows.
    boolean hasRows = singleContainer && ((ContainerNode) selectionList.get(0)).isLoaded()
        && !((ContainerNode) selectionList.get(0)).getItems().isEmpty();
    boolean canExport = !hasConnections && singleContainer;
    boolean extraRules = properSelection && hasRows;
    boolean extraForRemoveAll = canExport && containerIndicesPredicate.test(containerIndices);
    // Takes the full selection, so items of other types also affect this flag.
    boolean properConnectionNode = properSelection && isSingleConnection(currentSelection);

    // Nine positional values built from five computed flags: singleContainer fills four slots and
    // canExport fills two.
    return new ActionFlags(
            canExport,
            singleContainer,
            singleContainer,
            extraRules,
            extraForRemoveAll,
            singleContainer,
            properConnectionNode,
            canExport,
            singleContainer
    );
  }

  /**
   * Checks TablesNode entries; a null result from computeFlags leaves every option at its default.
   */
  public ConnectionOptions forStandardTab(Selection currentSelection, IndexCollection containerIndices) {
    ConnectionOptions options = new ConnectionOptions();
    ActionFlags computedFlags = computeFlags(
            currentSelection,
            TablesNode.class,
            containerIndices,
            (Predicate<IndexCollection>) IndexCollection::allowsTables
    );
    if (computedFlags == null) {
      return options;
    }

    options.option20 = computedFlags.getAddViewEnabled();
    options.option03 = computedFlags.getAddTableEnabled();
    options.option04 = computedFlags.getAddBucketEnabled();
    options.option11 = computedFlags.getExportEnabled();

    options.option13 = computedFlags.getImportEnabled();
    options.option06 = computedFlags.getDeleteEnabled();
    options.option10 = computedFlags.getAlterEnabled();
    options.option09 = computedFlags.getDropEnabled();
    options.option02 = computedFlags.getExportNodeEnabled();
    return options;
  }

  public ConnectionOptions forTableTab(Selection currentSelection, IndexCollection containerIndices) {
    ConnectionOptions options = new ConnectionOptions();
    ActionFlags computedFlags = computeFlags(
            currentSelection,
            ViewsNode.class,
            containerIndices,
            (Predicate<IndexCollection>) IndexCollection::allowsViews
    );
    if (computedFlags == null) {
      return options;
    }
    // The add-view flag goes to option23 here, while the standard and query tabs write it to
    // option20.
    options.option23 = computedFlags.getAddViewEnabled();
    options.option03 = computedFlags.getAddTableEnabled();
    options.option04 = computedFlags.getAddBucketEnabled();
    options.option11 = computedFlags.getExportEnabled();
    options.option13 = computedFlags.getImportEnabled();
    options.option06 = computedFlags.getDeleteEnabled();
    options.option10 = computedFlags.getAlterEnabled();
    options.option09 = computedFlags.getDropEnabled();
    options.option02 = computedFlags.getExportNodeEnabled();
    return options;
  }

  public ConnectionOptions forQueryTab(Selection currentSelection, IndexCollection containerIndices) {
    ConnectionOptions options = new ConnectionOptions();
    ActionFlags computedFlags = computeFlags(
            currentSelection,
            BucketsNode.class,
            containerIndices,
            (Predicate<IndexCollection>) IndexCollection::allowsBuckets
    );
    if (computedFlags == null) {
      return options;
    }
    options.option20 = computedFlags.getAddViewEnabled();
    options.option03 = computedFlags.getAddTableEnabled();
    options.option04 = computedFlags.getAddBucketEnabled();
    options.option11 = computedFlags.getExportEnabled();
    options.option13 = computedFlags.getImportEnabled();
    options.option06 = computedFlags.getDeleteEnabled();
    options.option10 = computedFlags.getAlterEnabled();
    options.option09 = computedFlags.getDropEnabled();
    options.option02 = computedFlags.getExportNodeEnabled();
    return options;
  }

  /**
   * Does not call computeFlags, so there is no remote-connection, flagged-connection or row check.
   * Only the single-node test applies, plus allowsSystemCollections for option13.
   */
  public ConnectionOptions forImportTab(Selection currentSelection, IndexCollection containerIndices) {
    ConnectionOptions options = new ConnectionOptions();
    if (currentSelection.isEmpty()) {
      return options;
    }

    List selectionList = currentSelection.filterByType(SystemCollectionsNode.class);
    boolean selectionConsistent = currentSelection.allOfType(SystemCollectionsNode.class);

    if (selectionList.isEmpty()) {
      return options;
    }
    //----------------------- выделена только одна нода правильного типа
    boolean singleContainer = selectionList.size() == 1 && selectionConsistent;

    options.option13 = singleContainer && containerIndices.allowsSystemCollections();
    options.option06 = singleContainer;
    options.option03 = singleContainer;
    options.option04 = singleContainer;
    // Unlike properConnectionNode in computeFlags, this is not combined with the remote-connection
    // check.
    options.option10 = isSingleConnection(currentSelection);
    options.option02 = singleContainer;
    options.option02 = singleContainer;
    options.option09 = singleContainer;
    return options;
  }

  /**
   * Walks the selection in order. Any item that is not a ColorableItem, any IndexNode, and any
   * connection that differs from the first one seen each give false. The first RevealTarget ends
   * the walk and returns true only if it is not selected, so later items go unchecked. Example:
   * two plain nodes on the same connection give true; a second node on another connection gives
   * false there.
   */
  private static boolean isSingleConnection(Selection currentSelection) {
    if (currentSelection.isEmpty()) {
      return false;
    }
    MongoServerConnection lastConnection = null;

    for (Object obj : currentSelection.items()) {
      if (!(obj instanceof ColorableItem)) {
        return false;
      }

      ColorableItem node = (ColorableItem) obj;
      if (lastConnection == null) {
        lastConnection = node.getConnection();
      }
      // Compares by reference, so two distinct connection objects count as different even if they
      // are equal.
      if (lastConnection != node.getConnection()) {
        return false;
      }

      if (node instanceof IndexNode) {
        return false;
      }
      if (node instanceof RevealTarget) {
        RevealTarget rt = (RevealTarget) node;
        return !rt.isSelected();
      }
    }

    return true;
  }

}
