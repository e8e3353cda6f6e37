/*
 * Builds sections of the connection tree's context menu, one section per add method. Each method
 * appends to the given Menu only the items whose ConnectionOptions flags are set, creating them
 * through MenuHelper and MainMenuBuilder and wiring them to the tree view, its handlers and
 * AppWindow. Because every method appends, the order in which callers invoke them decides the
 * order of the sections in the menu. The only shared state is the collaborators and names fixed in
 * the constructor.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;

import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.actions.MenuAction;
import t3.utils.gui.icons.IconKey;
import t3.utils.logging.TelemetryReporter;

/**
 * Adds items to the context menu of the connection tree.
 */
final class ContextMenuPopulator {

  private final OpenConnectionsTreeView controller;
  private final AppWindow appWindow;
  private final MainMenuBuilder menuFactory;
  private final String databaseName;
  private final String menuGroup;

  /**
   * @param controller   Connection tree the menu belongs to.
   * @param menuFactory  Builder of the shared menu items.
   * @param databaseName Database that new collections are added to.
   * @param menuGroup    Passed along with the feature items.
   */
  ContextMenuPopulator(OpenConnectionsTreeView controller,
                       AppWindow appWindow,
                       MainMenuBuilder menuFactory,
                       String databaseName,
                       String menuGroup) {
    this.controller = controller;
    this.appWindow = appWindow;
    this.menuFactory = menuFactory;
    this.databaseName = databaseName;
    this.menuGroup = menuGroup;
  }

  /**
   * Adds the IntelliShell, SQL and value search items, followed by a separator if any was added.
   * @param parent          Context menu (parent for all children).
   */
  void addToolMenuItems(final Menu parent,
                        final ConnectionOptions connectionOptions) {
    if (connectionOptions.option03) {
      this.menuFactory.createIntelliShellItem(parent, "Open Inte&lliShell");
    }
    if (connectionOptions.option04) {
      this.menuFactory.createOpenSqlItem(parent);
    }
    if (connectionOptions.option43) {
      // The search action is bound to the filter handler fetched now, while the menu is built,
      // rather than when the item is clicked.
      MenuHelper.createFeatureItem(parent, new FeatureMenuItem(Feature.VALUE_SEARCH, IconKey.Search,
          "Search in...", MenuAction.MAIN_MENU_FILE_OPEN_VALUESEARCH, this.controller.getFilterHandler()::openSearchDialog), this.menuGroup);
    }
    // The separator is added only when at least one of the three items above was added, so an
    // empty section leaves no stray separator.
    if (hasAnyToolItems(connectionOptions)) {
      MenuHelper.addTrailingSeparator(parent);
    }
  }

  /**
   * Must check exactly the flags tested in addToolMenuItems; a tool item gated by a flag missing
   * here could end up with no separator after it.
   */
  private boolean hasAnyToolItems(final ConnectionOptions connectionOptions) {
    return connectionOptions.option03
        || connectionOptions.option04
        || connectionOptions.option43;
  }

  /**
   * Adds the copy, paste, export and import items.
   * @param parent          Context menu (parent for all children).
   */
  void addDatabaseMenuItems(final Menu parent,
                            final ConnectionOptions connectionOptions) {
    // The label is pluralized according to option19, and each item here that takes a flag gets the
    // negation of option32.
    if (connectionOptions.option12) {
      MenuHelper.addCopyItem(parent,
          new ConfiguredMenuItem("Copy " + DocumentMessages.pluralize("Database", connectionOptions.option19),
              MenuAction.MAIN_MENU_DATABASE_COPY_DATABASES, !connectionOptions.option32,
          this.controller.dragHandler::copyDatabasesWithDialog));
    }
    // Unlike the database copy item, this one passes no menu action id.
    if (connectionOptions.option11) {
      MenuHelper.addCopyItem(parent,
          new ConfiguredMenuItem("&Copy All Collections/Views/Buckets", null,
          !connectionOptions.option32,
          this.controller.dragHandler::copyCollections));
    }
    if (connectionOptions.option13) {
      this.menuFactory.addPasteItem(parent, connectionOptions);
    }
    // The builder's database items are added whatever the flags, so they always sit between the
    // paste item and the export and import items.
    this.menuFactory.addDatabaseItems(parent, connectionOptions);

    if (connectionOptions.option10) {
      MenuHelper.createPlainItem(parent, "&Export Collections...", this.controller::refresh);
    }
    if (connectionOptions.option09) {
      MenuHelper.createEnabledPlainItem(parent, "&Import Collections...", !connectionOptions.option32, this.controller::reloadWindow);
    }
  }

  /**
   * Adds the drop database item and the items for adding collections, views and GridFS buckets.
   * @param parent          Context menu (parent for all children).
   */
  void addCollectionMenuItems(final Menu parent,
                              final ConnectionOptions connectionOptions) {
    // The SQL migration menu is added unconditionally, ahead of every other item in this section.
    this.menuFactory.addSqlMigrationMenu(parent, connectionOptions, true, false);
    if (connectionOptions.option44) {
      this.menuFactory.addExtraItems(parent, connectionOptions, true, false);
    }
    // The separator goes before the drop item, splitting it off from the migration and extra items
    // above.
    if (connectionOptions.option17) {
      MenuHelper.addTrailingSeparator(parent);
      MenuHelper.addConfiguredItem(parent,
          new ConfiguredMenuItem("&Drop " + DocumentMessages.pluralize("Database", connectionOptions.option19),
              MenuAction.MAIN_MENU_DATABASE_DROP, !connectionOptions.option32, this.appWindow.getTreeHelper()::dropDatabase));
    }

    if (connectionOptions.option20) {
      MenuHelper.addTrailingSeparator(parent);
      // The lambda reads databaseName from this populator, so the new collection goes into the
      // database given at construction and not into whatever is selected when the item is clicked.
      MenuHelper.createEnabledActionItem(parent, "Add &Collection...", !connectionOptions.option32,
          () -> this.appWindow.getTreeHelper().createCollection(this.databaseName));
      // The view item is considered only inside the option20 block, so option23 has no effect when
      // option20 is unset.
      if (connectionOptions.option23) {
        this.menuFactory.addAggregationEditorItem(parent, "Add &View...", !connectionOptions.option32);
      }
      // The bucket item depends on a permission check made while the menu is built, not on a
      // ConnectionOptions flag.
      if (PermissionChecker.isAllowed(Feature.GRIDFS_BUCKET_MANAGEMENT)) {
        MenuHelper.createEnabledActionItem(parent, "Add GridFS &Bucket...",
            !connectionOptions.option32, this.appWindow.getTreeHelper()::addBucket);
      }
      // Closes the add group, so anything appended after this method starts after a separator.
      MenuHelper.addTrailingSeparator(parent);
    }
  }

  /**
   * Adds the user, role and stored function items.
   * @param parent          Context menu (parent for all children).
   */
  void addUserMenuItems(final Menu parent,
      final ConnectionOptions connectionOptions) {
    if (connectionOptions.option24) {
      // The item is created only if runIfFeatureAvailable runs the lambda; unlike the roles item,
      // this one takes no flag argument.
      MenuHelper.runIfFeatureAvailable(Feature.USERS_TAB,
          () -> MenuHelper.createActionItem(parent, "Manage &Users", this.appWindow::openUserManagement));
    }
    if (connectionOptions.option25) {
      MenuHelper.runIfFeatureAvailable(Feature.ROLES_TAB,
          () -> MenuHelper.createEnabledActionItem(parent, "Ma&nage Roles",
          !connectionOptions.option32, this.appWindow::openRoleManagement));
    }
    if (connectionOptions.option41) {
      MenuHelper.createEnabledActionItem(parent, "Add / Edit Stored Functions",
          !connectionOptions.option32,
          () -> StoredFunctionsOpener.openSelectedFunctions(this.appWindow));
      // The separator follows only the stored functions item, so with option41 unset the users and
      // roles items have no trailing separator.
      MenuHelper.addTrailingSeparator(parent);
    }
  }

  /**
   * Adds the statistics, profiler, current operations, server info and compare items.
   * @param parent          Context menu (parent for all children).
   */
  void addStatisticsMenuItems(final Menu parent,
      final ConnectionOptions connectionOptions) {
    if (connectionOptions.option26) {
      MenuHelper.runIfFeatureAvailable(Feature.DATABASE_STATISTICS, () ->
          MenuHelper.createEnabledActionItem(parent, "D&B Statistics",
          !connectionOptions.option32, this.appWindow::openStats));
    }
    if (connectionOptions.option27) {
      // The builder gets a telemetry callback here rather than a menu label or action.
      this.menuFactory.addQueryProfilerItem(parent,
          () -> TelemetryReporter.INSTANCE.logQueryProfilerFromConnectionTreeDatabase());
    }
    if (connectionOptions.option28) {
      MenuHelper.runIfFeatureAvailable(Feature.COLLECTION_STATISTICS, () ->
          MenuHelper.createEnabledActionItem(parent, "Collection S&tatistics",
          !connectionOptions.option32, this.appWindow::openAllStats));
    }
    if (connectionOptions.option01) {
      MenuHelper.runIfFeatureAvailable(Feature.CURRENT_OPERATIONS, () ->
          MenuHelper.createEnabledActionItem(parent, "Current &Operations",
          !connectionOptions.option32, this.controller.dropHandler::openSelectedTab));
    }
    if (connectionOptions.option02) {
      // Only the server info item is followed by its own separator; the statistics and operations
      // items above it are not.
      this.menuFactory.addServerInfoMenu(parent);
      MenuHelper.addTrailingSeparator(parent);
    }
    if (connectionOptions.option29) {
      // The tool launcher is looked up inside the lambda, so it is fetched from the window each
      // time the item is clicked.
      MenuHelper.createFeatureItem(parent, new FeatureMenuItem(Feature.COMPARE_AND_SYNC, IconKey.DCS, "Co&mpare To...", null, () ->
          this.appWindow.getToolLauncher().openCompareAndSync()), this.menuGroup);
      MenuHelper.addTrailingSeparator(parent);
    }
  }
}
