/*
 * Rebuilds the connection tree's context menu in place. Old items are disposed first. If nothing
 * is selected, a Connect item is added; otherwise items are chosen by the type of the first
 * selected node. Refresh All, the color menu and the disconnect items are then always appended.
 * For databases, connections and collections, a ConnectionOptions bag is built from the whole
 * selection and the copy history, and MenuHelper.addMatchingItems adds the contributions, the
 * `when` ones only if their flag predicate holds. Items for each node type come from sub-builders
 * made once in the constructor, which share the tree view, the window and nodeMenus.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.searchindex.ui.IndexGroupNode;
import app.searchindex.ui.IndexMenuBuilder;
import app.searchindex.ui.ItemWrapper;
import app.utils.Feature;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.connlist.CollectionDetailNode;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.ViewsNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;

/**
 * Builds a context menu for connections list selection.
 *
 */
final class ConnectionTreeMenuBuilder {

  /**
   * Supplies the selection, the copy history, the refresh and filter actions and the open
   * connections. It is also handed to every sub-builder.
   */
  final OpenConnectionsTreeView context;
  final AppWindow appWindow;
  /**
   * Source of the state builders (getDatabaseStates, getConnectionStates, getCollectionStates)
   * that turn a selection into a ConnectionOptions bag.
   */
  private final ServiceLocator treeContext;

  private final String workspaceName;
  private final CollectionHistoryMenu appMenuItems;
  /**
   * Shared helper: passed to most of the other sub-builders, and called directly for the
   * collection, IntelliShell, SQL, aggregation, schema and SQL migration items.
   */
  private final MainMenuBuilder nodeMenus;
  private final ContextMenuPopulator tableMenus;
  private final CollectionMenuBuilder viewMenus;
  private final ViewContextMenu serverMenus;
  private final InfoLabelMenuBuilder groupMenus;
  private final ProcedureMenuBuilder folderMenus;
  private final ContextMenuBuilder schemaMenus;
  private final FolderMenuBuilder queryMenus;
  private final SessionMenuBuilder sessionMenus;
  private final IndexMenuBuilder routineMenus;
  private final ConnectionMenuBuilder jobMenus;
  private final ObjectMenuBuilder defaultMenus;

  /**
   * appName is only handed on to sub-builders, never stored. Each builder is created once here and
   * reused for every popup.
   */
  ConnectionTreeMenuBuilder(OpenConnectionsTreeView context, AppWindow appWindow, ServiceLocator treeContext,
                  String appName, String workspaceName) {
    this.context = context;
    this.appWindow = appWindow;
    this.treeContext = treeContext;
    this.workspaceName = workspaceName;
    this.appMenuItems = new CollectionHistoryMenu(appWindow);
    this.nodeMenus = new MainMenuBuilder(context, appWindow, appName, workspaceName);
    this.tableMenus = new ContextMenuPopulator(context, appWindow, nodeMenus, appName, workspaceName);
    this.viewMenus = new CollectionMenuBuilder(context, appWindow, nodeMenus, appName, workspaceName);
    this.serverMenus = new ViewContextMenu(context, appWindow, treeContext, nodeMenus, workspaceName);
    this.groupMenus = new InfoLabelMenuBuilder(context, appWindow, treeContext, nodeMenus);
    this.folderMenus = new ProcedureMenuBuilder(context, appWindow, treeContext, nodeMenus, workspaceName);
    this.schemaMenus = new ContextMenuBuilder(context, appWindow, nodeMenus, workspaceName);
    this.queryMenus = new FolderMenuBuilder(context, appWindow, treeContext, nodeMenus, appName);
    this.sessionMenus = new SessionMenuBuilder(context, appWindow, treeContext, nodeMenus);
    this.routineMenus = new IndexMenuBuilder(context);
    this.jobMenus = new ConnectionMenuBuilder(context, appWindow, treeContext, nodeMenus);
    this.defaultMenus = new ObjectMenuBuilder(context, appWindow, treeContext, nodeMenus);
  }

  /**
   * Adds a "Connect..." MenuItem and a separator at the beginning of the menu that is about to be created.
   *
   * @param menu the menu to extend
   */
  private void addConnectItem(Menu menu) {
    // The Connect item gets the main menu's File Connect shortcut and opens through
    // ShowPanelAction, followed by a separator.
    createMenuItem(menu, "Connect...");
    MenuHelper.addTrailingSeparator(menu);
  }

  private ActionMenuItem createMenuItem(final Menu menu, final String text) {
    final ActionMenuItem item = new ActionMenuItem(menu, SWT.NONE);
    item.setText(text);
    item.reserveImageSpace();
    KeyBindings.bind(item, MenuAction.MAIN_MENU_FILE_CONNECT);
    item.addSelectionListener(new ShowPanelAction(this));
    return item;
  }

  /**
   * Clears the context menu and repopulates it for the current selection.
   *
   * @param menu the menu to clean
   */
  void populateMenu(Menu menu) {
    // The same Menu object is refilled on every popup. Without this disposal, items from earlier
    // selections would pile up.
    final MenuItem[] subMenus = menu.getItems();
    for (MenuItem subMenu : subMenus) {
      subMenu.dispose();
    }
    Object[] selectedData = context.getSelectedData();
    // With a null or empty selection the menu offers only Connect before the common items.
    if (selectedData == null || selectedData.length == 0) {
      addConnectItem(menu);
    } else {
      // Only the first selected element decides which type branch runs, and it must be a
      // ColorableItem. The state builders below still see the whole selection.
      addNodeItems(menu, (ColorableItem) selectedData[0]);
    }
    // Added in both branches, so Refresh All and the disconnect items are present even with
    // nothing selected.
    addConnectionItems(menu, selectedData);
  }

  /**
   * Used to populate the context menu.
   *
   * @param menu     the menu to add new items to
   * @param treeNode the first selected tree node
   */
  private void addNodeItems(Menu menu, ColorableItem treeNode) {
    if (treeNode instanceof DatabaseNode) {
      // The bag is built from every selected item plus the copy history. The Refresh item calls
      // refreshSelectedDatabase and appears only when option06 is set.
      ConnectionOptions ctx = treeContext.getDatabaseStates().buildValueState(Selection.of(context.getSelectedData()), context.getHistory());
      MenuHelper.addMatchingItems(menu, ctx, List.of(
          MenuContribution.of(tableMenus::addToolMenuItems),
          MenuContribution.of(tableMenus::addDatabaseMenuItems),
          MenuContribution.of(tableMenus::addCollectionMenuItems),
          MenuContribution.of(tableMenus::addUserMenuItems),
          MenuContribution.of(tableMenus::addStatisticsMenuItems),
          MenuContribution.when(options -> options.option06,
              (menu1, options) -> MenuHelper.addRefreshItem(menu1, context::refreshSelectedDatabase))
      ));
    } else if (treeNode instanceof ConnectionTreeNode) {
      // Connection nodes use the connection state builder. Their Refresh item calls addSelected
      // and shows only when connectionRefreshable is set.
      MenuHelper.addMatchingItems(menu, treeContext.getConnectionStates().computeState(Selection.of(context.getSelectedData()), context.getHistory()),
          List.of(
              MenuContribution.of(schemaMenus::addViewMenuItems),
              MenuContribution.of(schemaMenus::addEditMenuItems),
              MenuContribution.of(schemaMenus::addExportMenuItems),
              MenuContribution.of(schemaMenus::addImportMenuItems),
              MenuContribution.of((menu1, options) ->
                  nodeMenus.addSqlMigrationMenu(menu1, options, false, true)
              ),
              MenuContribution.when(options -> options.connectionRefreshable,
                  (menu2, options) -> MenuHelper.addRefreshItem(menu2, context::addSelected))
          ));
    } else if (treeNode instanceof IndexNode) {
      // Index nodes, lazy loaders and collection detail nodes get fixed menus from their builders,
      // with no state bag built here.
      sessionMenus.fillIndexMenu(menu);
    } else if (treeNode instanceof LazyLoader) {
      jobMenus.populate(menu);
    } else if (treeNode instanceof CollectionDetailNode) {
      appMenuItems.addHistoryItem(menu, (CollectionDetailNode) treeNode);
    } else if (!addTreeNodeItems(menu, treeNode)) {
      if (!addServerItems(menu, treeNode)) {
        defaultMenus.populate(menu, treeNode);
      }
    }
  }

  /**
   * A false result sends the node on to addServerItems. For collections, the whole selection and
   * history are turned into a bag that gates the open, tools and refresh groups.
   */
  private boolean addTreeNodeItems(Menu menu, ColorableItem treeNode) {
    return NodeTypeMenu.populate(
        menu, treeNode, List.of(
            new NodeTypeMenu(ProcedureNode.class, folderMenus::buildMenu),
            new NodeTypeMenu(CollectionNode.class, groupMenu ->
                MenuHelper.addMatchingItems(groupMenu, treeContext.getCollectionStates().buildCollectionState(Selection.of(context.getSelectedData()), context.getHistory()),
                    List.of(
                        MenuContribution.of((menu4, options) -> {
                          // The inner list reuses the same options bag. Each open item shows only
                          // when its flag is set, except the index menu, which has no predicate.
                          MenuHelper.addMatchingItems(menu4, options, List.of(
                              MenuContribution.when(options1 -> options1.option33, (menu1,
                                                                     ctx) -> nodeMenus.addCollectionItems(menu1)),
                              MenuContribution.when(options1 -> options1.option03, (menu1,
                                                                     ctx) -> nodeMenus.addIntelliShellItem(menu1)),
                              MenuContribution.when(options1 -> options1.option04, (menu2,
                                                                     ctx) -> nodeMenus.addOpenSqlItem(menu2)),
                              MenuContribution.when(options1 -> options1.option35, (menu3,
                                                                     ctx) -> nodeMenus.addAggregationItem(menu3)),
                              MenuContribution.when(options1 -> options1.schemaEnabled, (menu1,
                                                                     ctx) -> nodeMenus.addSchemaItem(menu1)),
                              MenuContribution.of((menu3, ctx) -> routineMenus.addIndexMenu(menu3)),
                              MenuContribution.when(options1 -> options1.option36, (menu2, ctx) ->
                                  MenuHelper.createFeatureItem(menu2,
                                      new FeatureMenuItem(Feature.MAP_REDUCE,
                                          IconKey.MapReduceColor,
                                          "Open &Map-Reduce",
                                          MenuAction.MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE,
                                          context.getFilterHandler()::openMapReduce
                                      ), workspaceName)),
                              MenuContribution.when(options1 -> options1.option43, (menu2, ctx) -> {
                                // Feature items are built with the workspace name. The separator
                                // after Search closes the open group, and it is added only when
                                // option43 lets this contribution run.
                                MenuHelper.createFeatureItem(menu2, new FeatureMenuItem(Feature.VALUE_SEARCH,
                                    IconKey.Search,
                                    "Search in...",
                                    MenuAction.MAIN_MENU_FILE_OPEN_VALUESEARCH,
                                    context.getFilterHandler()::openSearchDialog
                                ), workspaceName);
                                MenuHelper.addTrailingSeparator(menu2);
                              })
                          ));
                        }),
                        MenuContribution.of(viewMenus::buildCollectionMenu),
                        MenuContribution.of(viewMenus::buildContextMenu),
                        MenuContribution.of(viewMenus::buildToolsMenu),
                        MenuContribution.when(options -> options.option07,
                            (menu3, options) -> MenuHelper.addRefreshItem(menu3, context::refreshSelectedNode))
                    ))
            ),
            new NodeTypeMenu(ViewNode.class, (Consumer<Menu>) serverMenus::buildMenu),
            new NodeTypeMenu(InfoLabelItem.class,
                (Consumer<Menu>) groupMenus::populate)));
  }

  /**
   * The first entry is the t3 connlist IndexGroupNode, written fully qualified so it is kept apart
   * from the imported search index IndexGroupNode that the next entry handles.
   */
  private boolean addServerItems(Menu menu, ColorableItem treeNode) {
    return NodeTypeMenu.populate(
        menu, treeNode, List.of(
            new NodeTypeMenu(t3.utils.connlist.IndexGroupNode.class, sessionMenus::fillDatabaseMenu),
            new NodeTypeMenu(IndexGroupNode.class, routineMenus::addIndexNodeMenu),
            new NodeTypeMenu(ItemWrapper.class, routineMenus::addSearchIndexMenu),
            new NodeTypeMenu(SystemCollectionsNode.class, queryMenus::createCollectionExportMenu),
            new NodeTypeMenu(TablesNode.class, queryMenus::createCollectionMenu),
            new NodeTypeMenu(ViewsNode.class, queryMenus::createViewMenu),
            new NodeTypeMenu(BucketsNode.class, queryMenus::createBucketMenu)
        ));
  }

  /**
   * Adds the refresh, color and disconnect items for the selected connections.
   *
   * @param menu         the menu to add new items to
   * @param selectedData the selected tree items
   */
  private void addConnectionItems(Menu menu, Object[] selectedData) {
    // All open connections, independent of the selection. They drive Refresh All and the
    // Disconnect Others and Disconnect All items.
    List<MongoServerConnection> connections = context.getConnections();
    // Distinct connections of the selected items; lazy loaders and items without a connection are
    // skipped. For example, two collections on connection A and a database on B give a set of size
    // 2.
    Set<MongoServerConnection> selectedConns = Arrays.stream(selectedData == null ? new Object[0] : selectedData)
        .filter(ColorableItem.class::isInstance)
        .map(ColorableItem.class::cast)
        .filter(node -> !(node instanceof LazyLoader))
        .map(ColorableItem::getConnection)
        .filter(Objects::nonNull).collect(Collectors.toSet());

    // Refresh all items
    final ActionMenuItem refreshAll = new ActionMenuItem(menu, SWT.NONE);
    refreshAll.setText("&Refresh All");
    refreshAll.reserveImageSpace();
    // Enabled whenever at least one connection is open, whatever is selected.
    refreshAll.setEnabled(!connections.isEmpty());
    KeyBindings.bind(refreshAll, MenuAction.CONNECTION_TREE_REFRESH_ALL);
    refreshAll.addSelectionListener(new RefreshAllSelectionListener(this));

    // The color menu receives both the connection set and the raw selection.
    ConnectionColorMenu.getInstance().addColorMenu(menu, selectedConns, selectedData);

    new MenuItem(menu, SWT.SEPARATOR);

    // Disconnect selected
    final ActionMenuItem closeItem = new ActionMenuItem(menu, SWT.NONE);
    // One distinct connection gives "Disconnect"; two or more give "Disconnect Selected". An empty
    // set keeps the plural label but disables the item.
    closeItem.setText(selectedConns.size() == 1 ? "Disconnect" : "Disconnect Selected");
    closeItem.reserveImageSpace();
    closeItem.setEnabled(!selectedConns.isEmpty());
    KeyBindings.bind(closeItem, MenuAction.CONNECTION_TREE_DISCONNECT);
    closeItem.addSelectionListener(new OwnerSelectionListener(this));

    // Disconnect all others
    final ActionMenuItem closeOthersItem = new ActionMenuItem(menu, SWT.NONE);
    closeOthersItem.setText("Disconnect Others");
    closeOthersItem.reserveImageSpace();
    // Enabled only if some connection is selected and some is not. With 1 of 3 selected it is
    // enabled; with all 3 selected, or none, it is disabled.
    closeOthersItem.setEnabled((selectedConns.size() > 0) && (selectedConns.size() < connections.size()));
    // The listener receives the list and set built for this popup, not values read again when it
    // is clicked.
    closeOthersItem.addSelectionListener(new SelectionForwarder(this, connections, selectedConns));

    // Disconnect all
    final ActionMenuItem closeAllItem = new ActionMenuItem(menu, SWT.NONE);
    closeAllItem.setText("Disconnect All");
    closeAllItem.reserveImageSpace();
    closeAllItem.setEnabled(!connections.isEmpty());
    // Gets the same connection list that enabled the item above.
    closeAllItem.addSelectionListener(new DisconnectAllListener(this, connections));
  }
}
