/*
 * Builds context-menu items for the open-connections tree into SWT Menu objects, with one helper
 * per item or group. Most helpers first check PermissionChecker.isEnabled for a Feature and add
 * nothing when it is off. Several also pass the new item to MenuHelper.disableWithoutFeature
 * together with this builder's connection id. Selection handling goes to listener classes
 * constructed with this builder. The open-item wrappers set Enter as the accelerator on the item
 * that matches the default view.
 */
package app.eldanex.gui;

import com.mongodb.connection.ClusterConnectionMode;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.ViewType;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.connlist.ColorableItem;
import t3.utils.connman.model.ServerEntry;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

final class MainMenuBuilder
{
  /**
   * Passed to every disableWithoutFeature and createFeatureItem call, so those checks apply to
   * this one connection.
   */
  private final String connectionId;
  final AppWindow appWindow;
  final OpenConnectionsTreeView view;
  final String collectionName;
  private final AliasNoteMenuBuilder extraMenus;

  MainMenuBuilder(OpenConnectionsTreeView view, AppWindow appWindow, String collectionName, String connectionId)
  {
    this.view = view;
    this.appWindow = appWindow;
    this.collectionName = collectionName;
    this.connectionId = connectionId;
    // Builds alias and note items; addExtraItems only forwards to it.
    this.extraMenus = new AliasNoteMenuBuilder(view);
  }

  /**
   * The runnable is not run here; it is handed to RunIfWindowListener along with this builder.
   */
  void addQueryProfilerItem(Menu menu, Runnable runnable)
  {
    if (!PermissionChecker.isEnabled(Feature.QUERY_PROFILER))
      return;
    ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.PUSH);
    menuItem.setText("Query Profiler");
    menuItem.setImage(IconRegistry.getImage(IconKey.QueryProfiler));
    menuItem.addSelectionListener(new RunIfWindowListener(this, runnable));
  }

  /**
   * Unlike most items here, the caller sets the enabled state, and disableWithoutFeature is not
   * applied.
   */
  void addAggregationEditorItem(Menu menu, String title, boolean enabled)
  {
    if (!PermissionChecker.isEnabled(Feature.AGGREGATION_EDITOR))
      return;
    ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
    item.setImage(IconRegistry.getImage(IconKey.ViewAdd));
    item.setText(title);
    item.setEnabled(enabled);
    item.addSelectionListener(new AggregationEditorListener(this));
  }

  void addCopyNameItem(Menu menu, ConnectionOptions configuration)
  {
    ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.NONE);
    menuItem.reserveImageSpace();
    // option19 (several items selected) gives the plural form of the label.
    menuItem.setText("Cop&y " + DocumentMessages.plural("Name", configuration.option19));
    KeyBindings.bind(menuItem, MenuAction.CONNECTION_TREE_COPY_NAME);
    menuItem.addSelectionListener(new CopyNameListener(this));
  }

  /**
   * Returns null when SQL_QUERY is off, so callers such as addOpenSqlItem must check for null
   * before using the item.
   */
  ActionMenuItem createOpenSqlItem(Menu menu)
  {
    if (!PermissionChecker.isEnabled(Feature.SQL_QUERY)) {
        return null;
    } else {
      ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.NONE);
      menuItem.setText("Open SQL");
      menuItem.setImage(IconRegistry.getImage(IconKey.SQLQuery));
      KeyBindings.bind(menuItem, MenuAction.MAIN_MENU_FILE_OPEN_SQL);
      menuItem.addSelectionListener(new WidgetSelectionListener(this));
      MenuHelper.disableWithoutFeature(menuItem, Feature.SQL_QUERY, connectionId);
      return menuItem;
    }
  }

  /**
   * Paste is added only when option13 is set. Its label embeds view.history's toString, and it is
   * enabled only while that history is not empty.
   */
  void addPasteItem(Menu menu, ConnectionOptions configuration)
  {
    if (configuration.option13)
    {
      MenuHelper.addCopyItem(menu,
        new ConfiguredMenuItem("&Paste " + view.history.toString(),
          MenuAction.MAIN_MENU_DATABASE_PASTE_COLLECTIONS, !view.history.isEmpty(), view::updateMenus)
      );
    }
  }

  /**
   * Returns null when INTELLISHELL is off; unlike its siblings it returns a plain MenuItem.
   */
  MenuItem createIntelliShellItem(Menu menu, String title)
  {
    if (!PermissionChecker.isEnabled(Feature.INTELLISHELL))
      return null;
    MenuItem menuItem = new ActionMenuItem(menu, SWT.NONE);
    menuItem.setText(title);
    menuItem.setImage(IconRegistry.getImage(IconKey.IntelliShell));
    KeyBindings.bind(menuItem, MenuAction.MAIN_MENU_FILE_OPEN_INTELLISHELL);

    menuItem.addSelectionListener(new OpenDetailsListener(this));
    return menuItem;
  }

  /**
   * Nothing is added, not even separators, unless option09 or option10 is set and SQL_MIGRATION is
   * enabled. The cascade always holds both directions. option09 enables SQL to MongoDB and
   * option10 enables MongoDB to SQL, so with only option10 set the first sub-item shows disabled.
   */
  void addSqlMigrationMenu(Menu menu, ConnectionOptions configuration, boolean prependSeparator, boolean appendSeparator)
  {
    if (configuration.option09 || configuration.option10)
    {
      if (!PermissionChecker.isEnabled(Feature.SQL_MIGRATION)) return;

      // Separators are added only after the permission check, so a hidden menu leaves no stray
      // separator.
      if (prependSeparator)
        new MenuItem(menu, SWT.SEPARATOR);

      ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.CASCADE);
      menuItem.reserveImageSpace();
      menuItem.setText("&SQL Migration");
      MenuHelper.disableWithoutFeature(menuItem, Feature.SQL_MIGRATION, connectionId);

      Menu menu2 = new Menu(menu);
      menuItem.setMenu(menu2);

      ActionMenuItem subItem = new ActionMenuItem(menu2, SWT.NONE);
      subItem.reserveImageSpace();
      subItem.setText("SQL \u2192 MongoDB Migration");
      subItem.addSelectionListener(new MigrationSelectionListener(this));
      subItem.setEnabled(configuration.option09);

      subItem = new ActionMenuItem(menu2, SWT.NONE);
      subItem.reserveImageSpace();
      subItem.setText("MongoDB \u2192 SQL Migration");
      subItem.addSelectionListener(new MigrationToSqlListener(this));
      subItem.setEnabled(configuration.option10);

      if (appendSeparator)
        new MenuItem(menu, SWT.SEPARATOR);
    }
  }

  /**
   * Casts the first selected node to ColorableItem, so it must be called while such a node is
   * selected. The per-server layout is used only for a MULTIPLE cluster mode with more than one
   * ServerEntry. For example, a MULTIPLE connection with a single ServerEntry gets the flat
   * layout.
   */
  void addServerInfoMenu(Menu parentMenu)
  {
    ActionMenuItem serverInfoMenuItem = new ActionMenuItem(parentMenu, SWT.CASCADE);
    serverInfoMenuItem.setText("Server In&fo");
    serverInfoMenuItem.reserveImageSpace();

    Menu serverInfoMenu = new Menu(parentMenu);
    serverInfoMenuItem.setMenu(serverInfoMenu);

    ColorableItem selectedItem = (ColorableItem) view.getFirstSelected();
    List serverEntries = selectedItem.getConnection().getServers();
    // The servers list may hold other types; only ServerEntry instances pass the filter and count
    // toward the size check.
    List filteredServers = (List) serverEntries.stream()
      .filter((node) -> node instanceof ServerEntry)
      .collect(Collectors.toList());

    if (selectedItem.getConnection().getSettings().resolveConnectionMode().equals(ClusterConnectionMode.MULTIPLE) && filteredServers.size() > 1)
    {
      // Only the ServerEntry entries counted above are passed on, and each is cast to
      // ServerEntry.
      addServerInfoSubmenus(serverInfoMenu, filteredServers);
    }
    else
    {
      addSingleServerInfoItems(serverInfoMenu);
    }
  }

  /**
   * Builds up to three cascades and adds one push item per server to each, labelled with the
   * server's display name. The Charts cascade is built only when SERVER_STATUS_CHARTS is enabled.
   * The loop repeats that check, so chartsMenu is non-null whenever it is used.
   */
  private void addServerInfoSubmenus(Menu parentMenu, List serverEntries)
  {
    Menu chartsMenu = null;
    if (PermissionChecker.isEnabled(Feature.SERVER_STATUS_CHARTS))
    {
      ActionMenuItem chartsItem = new ActionMenuItem(parentMenu, SWT.CASCADE);
      chartsMenu = new Menu(parentMenu);
      chartsItem.setText("Server Status &Charts");
      chartsItem.setMenu(chartsMenu);
    }

    ActionMenuItem statusItem = new ActionMenuItem(parentMenu, SWT.CASCADE);
    Menu statusMenu = new Menu(parentMenu);
    statusItem.setText("Server Stat&us");
    statusItem.setMenu(statusMenu);

    ActionMenuItem buildItem = new ActionMenuItem(parentMenu, SWT.CASCADE);
    Menu buildMenu = new Menu(parentMenu);
    buildItem.setText("Server &Build Info");
    buildItem.setMenu(buildMenu);

    // The raw list is cast element-wise, which relies on addServerInfoMenu having filtered it down
    // to ServerEntry objects.
    for (ServerEntry serverEntry : (List<ServerEntry>) serverEntries)
    {
      MenuItem subItem;
      if (PermissionChecker.isEnabled(Feature.SERVER_STATUS_CHARTS))
      {
        subItem = new MenuItem(chartsMenu, SWT.PUSH);
        subItem.setText(serverEntry.getDisplayName());
        subItem.addSelectionListener(new ServerChartsListener(this, serverEntry));
      }

      subItem = new MenuItem(statusMenu, SWT.PUSH);
      subItem.setText(serverEntry.getDisplayName());
      subItem.addSelectionListener(new ConnectionSelectionListener(this, serverEntry));

      subItem = new MenuItem(buildMenu, SWT.PUSH);
      subItem.setText(serverEntry.getDisplayName());
      subItem.addSelectionListener(new ConnectionOpenListener(this, serverEntry));
    }
  }

  /**
   * Single-server layout: the same three labels as flat push items, each with its own listener and
   * no server argument.
   */
  private void addSingleServerInfoItems(Menu parentMenu)
  {
    MenuItem subItem;
    if (PermissionChecker.isEnabled(Feature.SERVER_STATUS_CHARTS))
    {
      subItem = new MenuItem(parentMenu, SWT.PUSH);
      subItem.setText("Server Status &Charts");
      subItem.addSelectionListener(new ChartsMenuListener(this));
    }

    subItem = new MenuItem(parentMenu, SWT.PUSH);
    subItem.setText("Server Stat&us");
    subItem.addSelectionListener(new QuitMenuListener(this));

    subItem = new MenuItem(parentMenu, SWT.PUSH);
    subItem.setText("Server &Build Info");
    subItem.addSelectionListener(new HelpToolListener(this));
  }

  /**
   * maskParamText is the noun that becomes plural when option19 is set; addDatabaseItems, for
   * example, passes "Database".
   */
  void addMaskItem(Menu menu, ConnectionOptions configuration, String maskParamText)
  {
    if (!PermissionChecker.isEnabled(Feature.DATA_MASKING))
      return;
    ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.NONE);
    menuItem.setText("Mask " + DocumentMessages.plural(maskParamText, configuration.option19));
    menuItem.setImage(IconRegistry.getImage(IconKey.DataMasking));
    menuItem.addSelectionListener(new DataMaskingListener(this));
    MenuHelper.disableWithoutFeature(menuItem, Feature.DATA_MASKING, connectionId);
  }

  ActionMenuItem createOpenAggregationItem(Menu menu)
  {
    if (!PermissionChecker.isEnabled(Feature.AGGREGATION_EDITOR))
      return null;
    ActionMenuItem openAggregationItem = new ActionMenuItem(menu, SWT.NONE);
    openAggregationItem.setText("Open &Aggregation Editor");
    openAggregationItem.setImage(IconRegistry.getImage(IconKey.Aggregation));
    KeyBindings.bind(openAggregationItem, MenuAction.MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR);
    openAggregationItem.addSelectionListener(new ContextSelectionListener(this));
    MenuHelper.disableWithoutFeature(openAggregationItem, Feature.AGGREGATION_EDITOR, connectionId);
    return openAggregationItem;
  }

  /**
   * The caller supplies the title and action; the item only runs that action when selected and is
   * bound to the open-collection-tab key action.
   */
  ActionMenuItem createOpenCollectionItem(Menu menu, String title, Runnable action)
  {
    if (!PermissionChecker.isEnabled(Feature.COLLECTION_TAB))
      return null;
    ActionMenuItem openCollectionItem = new ActionMenuItem(menu, SWT.NONE);
    openCollectionItem.setImage(IconRegistry.getImage(IconKey.Collection));
    openCollectionItem.setText(title);
    KeyBindings.bind(openCollectionItem, MenuAction.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB);
    openCollectionItem.addSelectionListener(SelectionListener.widgetSelectedAdapter((evt) -> {
      action.run();
    }));
    return openCollectionItem;
  }

  /**
   * Gated on COLLECTION_TAB like the collection-tab item, but it gets no key binding and no icon.
   */
  ActionMenuItem createCustomPageSizeItem(Menu menu, String title, Runnable action)
  {
    if (!PermissionChecker.isEnabled(Feature.COLLECTION_TAB))
      return null;
    ActionMenuItem customPageItem = new ActionMenuItem(menu, SWT.NONE);
    customPageItem.reserveImageSpace();
    customPageItem.setText(title);
    customPageItem.addSelectionListener(SelectionListener.widgetSelectedAdapter((evt) -> {
      action.run();
    }));
    return customPageItem;
  }

  /**
   * Returns null when GRIDFS_TAB is off; no disableWithoutFeature call is made for this item.
   */
  ActionMenuItem createGridFsItem(Menu menu)
  {
    if (!PermissionChecker.isEnabled(Feature.GRIDFS_TAB))
      return null;
    ActionMenuItem gridFsItem = new ActionMenuItem(menu, SWT.NONE);
    gridFsItem.setText("&Open GridFS View");
    gridFsItem.reserveImageSpace();
    gridFsItem.addSelectionListener(new ExecuteSelectionAdapter(this));
    return gridFsItem;
  }

  /**
   * The trailing separator is added only when the item was created, so a hidden GridFS item leaves
   * no separator.
   */
  void addGridFsItem(Menu menu)
  {
    ActionMenuItem item = createGridFsItem(menu);
    if (null != item)
      MenuHelper.addTrailingSeparator(menu);
  }

  /**
   * When it exists, the Open Collection Tab item becomes the menu's default item whatever the
   * default view is; only the Enter accelerator depends on that view.
   */
  void addCollectionItems(Menu menu)
  {
    ActionMenuItem firstItem = createOpenCollectionItem(menu, "&Open Collection Tab", () -> {
      view.openCollection(collectionName);
    });

    if (null != firstItem)
    {
      // The four open-item helpers each compare a different ViewType with the same default view,
      // so at most one of them gets Enter.
      if (AiSettingsChecker.getInstance().getDefaultView() == ViewType.COLLECTION_VIEW)
      {
        firstItem.setAccelerator(SWT.CR);
      }

      menu.setDefaultItem(firstItem);
      MenuHelper.disableWithoutFeature(firstItem, Feature.COLLECTION_TAB, connectionId);
    }

    // This item calls view.openCollectionInPlace without collectionName, unlike the tab item.
    ActionMenuItem customPageItem = createCustomPageSizeItem(menu, "Open Collection With Custom &Page Size...", () -> view.openCollectionInPlace());

    if (null != customPageItem)
    {
      MenuHelper.disableWithoutFeature(customPageItem, Feature.COLLECTION_TAB, connectionId);
    }
  }

  void addIntelliShellItem(Menu menu) {
    MenuItem item = createIntelliShellItem(menu, "Open Inte&lliShell");
    if (null != item) {
      if (AiSettingsChecker.getInstance().getDefaultView() == ViewType.INTELLISHELL) {
        item.setAccelerator(SWT.CR);
      }
    }
  }

  void addOpenSqlItem(Menu menu) {
      ActionMenuItem item = createOpenSqlItem(menu);
      if (null != item) {
          if (AiSettingsChecker.getInstance().getDefaultView() == ViewType.SQL) {
              item.setAccelerator(SWT.CR);
          }
      }
  }

  void addAggregationItem(Menu menu) {
      ActionMenuItem item = createOpenAggregationItem(menu);
      if (null != item) {
          if (AiSettingsChecker.getInstance().getDefaultView() == ViewType.AGGREGATION_BUILDER) {
              item.setAccelerator(SWT.CR);
          }
      }
  }

  /**
   * Only forwards to the alias/note builder; the two flags are passed through unchanged as its
   * separator arguments.
   */
  void addExtraItems(Menu menu, ConnectionOptions configuration, boolean separator1, boolean separator2)
  {
    extraMenus.addAliasNoteMenu(menu, configuration, separator1, separator2);
  }

  /** Analyze Schema in the group of open items of a collection. */
  void addSchemaItem(Menu menu)
  {
    // Permission handling, disabling for this connection and item creation are left to
    // MenuHelper.createFeatureItem. Selecting the item opens the schema explorer through the
    // window's tool launcher.
    MenuHelper.createFeatureItem(menu, new FeatureMenuItem(Feature.SCHEMA_EXPLORER, IconKey.SchemaExplorer,
      "&Analyze Schema...", null, () -> appWindow.getToolLauncher().openSchemaExplorer()), connectionId);
  }

  /** Copy Name and Mask of a database. */
  void addDatabaseItems(Menu menu, ConnectionOptions configuration)
  {
    // option16 controls Copy Name and option14 controls Mask, so either, both or neither item may
    // be added.
    if (configuration.option16)
      addCopyNameItem(menu, configuration);
    if (configuration.option14)
      addMaskItem(menu, configuration, "Database");
  }
}
