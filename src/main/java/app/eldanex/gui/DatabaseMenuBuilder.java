/*
 * Builds the Database submenu of the main menu bar and holds the logic that later sets each item's
 * enabled state, label and key binding. buildDatabaseMenu creates the items group by group,
 * separating the groups with trailing separators. It packs the items into holder objects and hands
 * them, with this builder, to a DatabaseMenuListener registered on the submenu. Each update method
 * takes one holder, a ConnectionOptions flag set and a permission flag, and enables an item only
 * when both agree. createCopyTreeItem and createOperationsItem return null when their Feature is
 * denied, so those handles can be null.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.logging.TelemetryReporter;

public class DatabaseMenuBuilder {
   /**
    * Application window whose tree helper, tree view and tab lookup back most item actions and
    * state checks.
    */
   final AppWindow appWindow;
   private final Menu menu;
   /**
    * Raw supplier whose result is cast to TabFolderManager in updateFunctionsItemState, so it must
    * yield one or that cast throws ClassCastException.
    */
   final Supplier connectionSupplier;
   final Supplier optionsSupplier;

   DatabaseMenuBuilder(AppWindow window, Menu parent, Supplier connectionSupplier, Supplier optionsSupplier) {
      this.appWindow = window;
      this.menu = parent;
      this.connectionSupplier = connectionSupplier;
      this.optionsSupplier = optionsSupplier;
   }

   /**
    * Item order here is the visible order. The stored-functions item shares the users and roles
    * group because no separator comes before it. Each call creates a new submenu and registers a
    * new listener.
    */
   void buildDatabaseMenu() {
      Menu dbMenu = MenuItems.createSubmenu(this.menu, "&Database");
      t3.utils.gui.ActionMenuItem addDatabase = MenuItems.createRunnableItem(dbMenu, "&Add Database...", this.appWindow.getTreeHelper()::addDatabase, 8);
      MenuHelper.addTrailingSeparator(dbMenu);
      CopyPasteItems copyPaste = this.createCopyPasteMenu(dbMenu);
      MenuHelper.addTrailingSeparator(dbMenu);
      t3.utils.gui.ActionMenuItem drop = MenuItems.createRunnableItem(dbMenu, "&Drop Database", this.appWindow.getTreeHelper()::dropDatabase, 8);
      MenuHelper.addTrailingSeparator(dbMenu);
      CollectionItems collection = this.createCollectionMenu(dbMenu);
      MenuHelper.addTrailingSeparator(dbMenu);
      UsersRolesItems usersRoles = this.createUsersRolesMenu(dbMenu);
      MenuItem storedFunctions = this.createAddFunctionsItem(dbMenu);
      MenuHelper.addTrailingSeparator(dbMenu);
      StatisticsItems statistics = this.createStatisticsMenu(dbMenu);
      MenuHelper.addTrailingSeparator(dbMenu);
      MenuItem operations = this.createOperationsItem(dbMenu);
      MenuHelper.addTrailingSeparator(dbMenu);
      dbMenu.addMenuListener(new DatabaseMenuListener(
         this, addDatabase, copyPaste, drop, collection, usersRoles, storedFunctions, statistics, operations));
   }

   /**
    * The stored-functions item has no permission gate. AppWindowListener handles its selection and
    * updateFunctionsItemState sets its enabled state.
    */
   protected MenuItem createAddFunctionsItem(Menu parent) {
      MenuItem item = new MenuItem(parent, SWT.PUSH);
      item.setText("Add / Edit Stored Functions");
      item.addSelectionListener(new AppWindowListener(this));
      return item;
   }

   /**
    * Returns null and adds nothing to the menu when CURRENT_OPERATIONS is not allowed.
    */
   protected MenuItem createOperationsItem(Menu parent) {
      if (!PermissionChecker.isAllowed(Feature.CURRENT_OPERATIONS)) {
         return null;
      }
      MenuItem item = new MenuItem(parent, SWT.PUSH);
      item.setText("Current &Operations");
      item.addSelectionListener(new ViewItemSelectionListener(this));
      return item;
   }

   /**
    * Enables the item when the connection's tab folder has a tab of any of three tool classes, or
    * when the tree has items and option01 is set. Because && binds tighter than ||, option01
    * qualifies only the tree check. Example: with no such tabs, a populated tree and option01
    * false, the item is disabled. The supplier is read up to three times, stopping at the first
    * matching tab.
    */
   void updateFunctionsItemState(MenuItem storedFunctions, ConnectionOptions options) {
      SwtUtils.setEnabled(
         storedFunctions,
         this.appWindow.getTabOf((TabFolderManager)this.connectionSupplier.get(), ActivatableTool.class) != null
            || this.appWindow.getTabOf((TabFolderManager)this.connectionSupplier.get(), AggregationEditor.class) != null
            || this.appWindow.getTabOf((TabFolderManager)this.connectionSupplier.get(), ActivatableWidget.class) != null
            || this.appWindow.getTreeView().hasTreeItems() && options.option01
      );
   }

   @NotNull
   private StatisticsItems createStatisticsMenu(Menu dbMenu) {
      // The profiler item comes from its own factory, which receives a telemetry callback rather
      // than an action. The items are created in stats, profiler, collection-stats order, which is
      // their order in the menu.
      t3.utils.gui.ActionMenuItem statsItem = MenuItems.createRunnableItem(dbMenu, "Database &Statistics", this.appWindow::openStats, 8);
      t3.utils.gui.ActionMenuItem profilerItem = MenuItems.createQueryProfilerItem(dbMenu, TelemetryReporter.INSTANCE::logQueryProfilerFromShellMenuDatabase);
      t3.utils.gui.ActionMenuItem collStatsItem = MenuItems.createRunnableItem(dbMenu, "Collection S&tatistics", this.appWindow::openAllStats, 8);
      return new StatisticsItems(statsItem, profilerItem, collStatsItem);
   }

   @NotNull
   private UsersRolesItems createUsersRolesMenu(Menu dbMenu) {
      // Each item is gated by its own Feature, and updateUsersRolesMenu later gates it by option24
      // or option25.
      t3.utils.gui.ActionMenuItem usersItem = MenuItems.createItemIfAllowed(dbMenu, "Manage &Users", Feature.USERS_TAB, this.appWindow::openUserManagement);
      t3.utils.gui.ActionMenuItem rolesItem = MenuItems.createItemIfAllowed(dbMenu, "Manage &Roles", Feature.ROLES_TAB, this.appWindow::openRoleManagement);
      return new UsersRolesItems(usersItem, rolesItem);
   }

   private CollectionItems createCollectionMenu(Menu dbMenu) {
      // The add-collection action passes the literal "shellMenu" to createCollection.
      t3.utils.gui.ActionMenuItem addColl = MenuItems.createRunnableItem(
         dbMenu, "Add C&ollection...", () -> this.appWindow.getTreeHelper().createCollection("shellMenu"), 8
      );
      // Adding a view is gated by the AGGREGATION_EDITOR feature, while adding a collection or a
      // bucket has no gate.
      t3.utils.gui.ActionMenuItem addView = MenuItems.createItemIfAllowed(dbMenu, "Add &View...", Feature.AGGREGATION_EDITOR, this.appWindow.getTreeHelper()::addViewToSelected);
      t3.utils.gui.ActionMenuItem addBucket = MenuItems.createRunnableItem(dbMenu, "Add GridFS &Bucket...", this.appWindow.getTreeHelper()::addBucket, 8);
      return new CollectionItems(addColl, addView, addBucket);
   }

   @NotNull
   private CopyPasteItems createCopyPasteMenu(Menu dbMenu) {
      // Null when copying tree items is not allowed; clearAcceleratorsIfDisabled and
      // updateCopyPasteMenu receive it as it is.
      t3.utils.gui.ActionMenuItem copyTree = this.createCopyTreeItem(dbMenu);
      // These actions fetch AppWindow.getInstance() at selection time instead of using the
      // appWindow field.
      t3.utils.gui.ActionMenuItem copyAll = MenuItems.createItemIfAllowed(
         dbMenu,
         "&Copy All Collections/Views/Buckets",
         Feature.COPY_CONNECTION_TREE_ITEMS,
         () -> AppWindow.getInstance().getTreeView().dragHandler.copyCollections()
      );
      t3.utils.gui.ActionMenuItem paste = MenuItems.createItemIfAllowed(
         dbMenu, "&Paste Collection", Feature.COPY_CONNECTION_TREE_ITEMS, () -> AppWindow.getInstance().getTreeView().updateMenus()
      );
      t3.utils.gui.ActionMenuItem pasteColl = MenuItems.createItemIfAllowed(
         dbMenu, "&Paste Collection", Feature.COPY_CONNECTION_TREE_ITEMS, () -> AppWindow.getInstance().getTreeView().updateMenus()
      );
      t3.utils.gui.ActionMenuItem exportColl = MenuItems.createRunnableItem(
         dbMenu, "&Export Collections...", () -> AppWindow.getInstance().getTreeView().refresh(), 8
      );
      t3.utils.gui.ActionMenuItem importColl = MenuItems.createRunnableItem(
         dbMenu, "&Import Collections...", () -> AppWindow.getInstance().openImport(), 8
      );
      return new CopyPasteItems(copyTree, copyAll, paste, pasteColl, exportColl, importColl);
   }

   /**
    * The item gets no text here; updateCopyPasteMenu sets its "Copy Database" label and its key
    * binding.
    */
   protected t3.utils.gui.ActionMenuItem createCopyTreeItem(Menu dbMenu) {
      if (!PermissionChecker.isAllowed(Feature.COPY_CONNECTION_TREE_ITEMS)) {
         return null;
      }
      t3.utils.gui.ActionMenuItem item = new t3.utils.gui.ActionMenuItem(dbMenu, 8);
      item.addSelectionListener(new CopyTreeItemListener(this));
      return item;
   }

   /**
    * An accelerator of 0 removes the shortcut. Copy-all loses its shortcut when the copy-tree item
    * is not usable, paste-collection when the paste item is not usable, and drop when drop itself
    * is not usable.
    */
   protected static void clearAcceleratorsIfDisabled(CopyPasteItems copyPaste, t3.utils.gui.ActionMenuItem drop) {
      // The copy and paste items are all null when copying tree items is not licensed.
      if (!SwtUtils.isUsable(copyPaste.getCopyTreeItem()) && copyPaste.getCopyAllItem() != null) {
         copyPaste.getCopyAllItem().setAccelerator(0);
      }

      if (!SwtUtils.isUsable(copyPaste.getPasteItem()) && copyPaste.getPasteCollectionItem() != null) {
         copyPaste.getPasteCollectionItem().setAccelerator(0);
      }

      if (!SwtUtils.isUsable(drop)) {
         drop.setAccelerator(0);
      }
   }

   /**
    * Rebinds the drop shortcut on every update and enables the item only when canModifyDbList and
    * option17 are both true, so option17 false disables it whatever the permission.
    */
   protected static void updateDropItem(t3.utils.gui.ActionMenuItem drop, ConnectionOptions options, boolean canModifyDbList) {
      // option19 (several databases selected) selects the plural "Databases" label.
      String dbatabaseText = DocumentMessages.pluralize("Database", options.option19);
      SwtUtils.setText(drop, "&Drop " + dbatabaseText);
      KeyBindings.bind(drop, MenuAction.MAIN_MENU_DATABASE_DROP);
      SwtUtils.setEnabled(drop, canModifyDbList && options.option17);
   }

   /**
    * Each item is enabled only when canModifyDbList holds and its own option is set. Only the
    * database-paste item reads directConnection rather than database.
    */
   protected void updateCopyPasteMenu(
      CopyPasteItems copyPaste, boolean canModifyDbList, ConnectionOptions database, ConnectionOptions directConnection
   ) {
      SwtUtils.setEnabled(copyPaste.getCopyAllItem(), canModifyDbList && database.option11);
      SwtUtils.setEnabled(copyPaste.getPasteCollectionItem(), canModifyDbList && database.option13);
      // The label is built from the tree history's toString at update time.
      SwtUtils.setText(copyPaste.getPasteCollectionItem(), "&Paste " + AppWindow.getInstance().getTreeView().getHistory().toString());
      SwtUtils.setEnabled(copyPaste.getExportItem(), canModifyDbList && database.option10);
      SwtUtils.setEnabled(copyPaste.getImportItem(), canModifyDbList && database.option09);
      SwtUtils.setText(copyPaste.getCopyTreeItem(), "Copy " + DocumentMessages.pluralize("Database", database.option19));
      SwtUtils.setEnabled(copyPaste.getCopyTreeItem(), canModifyDbList && database.option12);
      KeyBindings.bind(copyPaste.getCopyTreeItem(), MenuAction.MAIN_MENU_DATABASE_COPY_DATABASES);
      // Plural label when the history holds two or more databases: one copied database gives the
      // singular form and two give the plural.
      SwtUtils.setText(
         copyPaste.getPasteItem(),
         "Paste " + DocumentMessages.pluralize("Database", AppWindow.getInstance().getTreeView().getHistory().databases.size() >= 2)
      );
      SwtUtils.setEnabled(copyPaste.getPasteItem(), canModifyDbList && directConnection.option15);
      KeyBindings.bind(copyPaste.getPasteItem(), MenuAction.MAIN_MENU_DATABASE_PASTE_DATABASES);
   }

   /**
    * Add collection and add bucket both follow option20, while add view follows option23.
    */
   protected void updateCollectionMenu(CollectionItems collection, boolean canRun, ConnectionOptions database) {
      SwtUtils.setEnabled(collection.getAddCollectionItem(), canRun && database.option20);
      SwtUtils.setEnabled(collection.getAddViewItem(), canRun && database.option23);
      SwtUtils.setEnabled(collection.getAddBucketItem(), canRun && database.option20);
   }

   protected void updateUsersRolesMenu(UsersRolesItems usersRoles, boolean canRun, ConnectionOptions database) {
      SwtUtils.setEnabled(usersRoles.getUsersItem(), canRun && database.option24);
      SwtUtils.setEnabled(usersRoles.getRolesItem(), canRun && database.option25);
   }

   /**
    * The stats, profiler and collection-stats items follow option26, option27 and option28 in that
    * order.
    */
   protected void updateStatisticsMenu(StatisticsItems statistics, boolean canRun, ConnectionOptions database) {
      SwtUtils.setEnabled(statistics.getStatsItem(), canRun && database.option26);
      SwtUtils.setEnabled(statistics.getProfilerItem(), canRun && database.option27);
      SwtUtils.setEnabled(statistics.getCollectionStatsItem(), canRun && database.option28);
   }
}
