/*
 * Appends groups of context-menu items for the connection tree, with each group switched on by
 * fields of ConnectionOptions. Each add*MenuItems method adds its items in a fixed order and
 * usually closes the group with a trailing separator. Item actions are method references into the
 * tree view, the app window or the main menu builder, so this class only decides which items
 * appear and how they are labelled. Paste labels depend on how many databases or collections the
 * tree view's history holds at the moment the menu is built.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;

final class ContextMenuBuilder {
   final OpenConnectionsTreeView mainController;
   private final AppWindow appWindow;
   private final MainMenuBuilder menuCommands;
   private final String valueSearchTitle;

   ContextMenuBuilder(OpenConnectionsTreeView mainController, AppWindow appWindow, MainMenuBuilder menuCommands, String valueSearchTitle) {
      this.mainController = mainController;
      this.appWindow = appWindow;
      this.menuCommands = menuCommands;
      this.valueSearchTitle = valueSearchTitle;
   }

   void addViewMenuItems(Menu menu, ConnectionOptions options) {
      if(options.option02) {
         menuCommands.addServerInfoMenu(menu);
      }

      if(options.option01) {
         if(PermissionChecker.isAvailable(Feature.CURRENT_OPERATIONS)) {
            // Current Operations appears only when that feature is permitted, but the separator
            // below is added whenever option01 is set, even if the item was left out.
            MenuHelper.createEnabledActionItem(menu, "Current &Operations", true, mainController.dropHandler::openSelectedTab);
         }

         MenuHelper.addTrailingSeparator(menu);
      }

      if(options.option03) {
         menuCommands.createIntelliShellItem(menu, "Open Inte&lliShell");
      }

      if(options.option43) {
         MenuHelper.createFeatureItem(menu, new FeatureMenuItem(Feature.VALUE_SEARCH, IconKey.Search, "Search in...", MenuAction.MAIN_MENU_FILE_OPEN_VALUESEARCH, mainController.getFilterHandler()::openSearchDialog), this.valueSearchTitle);
         MenuHelper.addTrailingSeparator(menu);
      }

   }

   void addEditMenuItems(Menu menu, ConnectionOptions options) {
      if(options.option15) {
         // The flag passed to DocumentMessages.inflect is true only when the history holds exactly
         // one database, so the label's wording follows that count.
         MenuHelper.addCopyItem(menu, new ConfiguredMenuItem("&Paste " + DocumentMessages.inflect("Database", 1 == this.mainController.history.databases.size()), MenuAction.MAIN_MENU_DATABASE_PASTE_DATABASES, true, mainController::updateMenus));
         MenuHelper.addTrailingSeparator(menu);
      }

      if(options.option20) {
         MenuHelper.createActionItem(menu, "&Add Database...", this.appWindow.getTreeHelper()::addDatabase);
         MenuHelper.addTrailingSeparator(menu);
      }

   }

   void addExportMenuItems(Menu menu, ConnectionOptions options) {
      if(options.option16) {
         this.menuCommands.addCopyNameItem(menu, options);
      }

      if(options.showExportUri) {
         MenuHelper.createPlainItem(menu, "Export URI...", this.mainController.groupHandler::exportUri);
      }

      // One separator is shared by both items and is added when either of them is shown.
      if(options.option16 || options.showExportUri) {
         MenuHelper.addTrailingSeparator(menu);
      }

   }

   void addImportMenuItems(Menu menu, ConnectionOptions options) {
      if(options.showPasteCollections) {
         this.addPasteCollectionItem(menu);
      }

      if(options.option09) {
         MenuHelper.createEnabledPlainItem(menu, "&Import...", true, mainController::reloadWindow);
      }

      if(options.option10) {
         MenuHelper.createPlainItem(menu, "&Export...", mainController::refresh);
      }

      // The paste-collection item is not part of this condition, so when it is the only item
      // shown, no separator follows it.
      if(options.option09 || options.option10) {
         MenuHelper.addTrailingSeparator(menu);
      }

   }

   private void addPasteCollectionItem(Menu menu) {
      ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.NONE);
      menuItem.reserveImageSpace();
      // The flag is true for both zero and one collection, unlike the database paste label, which
      // uses exactly one.
      menuItem.setText("&Paste " + DocumentMessages.inflect("collection", this.mainController.history.collections.size() < 2));
      KeyBindings.bind(menuItem, MenuAction.MAIN_MENU_DATABASE_PASTE_COLLECTIONS);
      menuItem.addSelectionListener(new ConnectionRefreshListener(this));
   }
}
