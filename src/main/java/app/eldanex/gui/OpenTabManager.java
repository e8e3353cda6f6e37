/*
 * Reuses an open tab for a data item instead of opening a second one, and builds the right panel
 * for each item type. Every open request first looks up the item's UUID in controlsByUuid. A hit
 * brings the existing tab forward; a miss creates a tab in the given folder or the main window's
 * folder, builds the panel through a creator function, and records it. A dispose listener drops
 * the entry when the control is destroyed, so isOpen and refreshOpenItem see only live tabs. Some
 * types first pass a feature permission check, and some log telemetry for new tabs.
 */
package app.eldanex.gui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Control;

import t3.datacompare.gui.DataCompareJob;
import t3.datacompare.sync.DataCompareView;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.fromsql.MigrationFromSqlPanel;
import t3.eldanex.gui.model2.ToolbarPanel;
import t3.eldanex.gui.model.ScriptJob;
import t3.eldanex.gui.intellishell.script.UnitsView;
import t3.eldanex.gui.tosql.MigrationToSqlPanel;
import t3.model.BsonArchiveImportItem;
import t3.model.BsonFolderImportItem;
import t3.model.CollectionImportItem;
import t3.model.CsvImportItem;
import t3.model.DataCompareItem;
import t3.model.DataItem;
import t3.model.DataMaskingItem;
import t3.model.ExportItem;
import t3.model.IntelliShellScriptItem;
import t3.model.JsonImportItem;
import t3.model.MigrationFromSqlItem;
import t3.model.MigrationToSqlItem;
import t3.model.ReschemaItem;
import t3.model.SqlImportItem;
import t3.tasks.ui.Refreshable;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.wizard.ImportDataPanel;
import t3.utils.export.wizard.CollectionImportPanel;
import t3.utils.export.wizard.CsvImportPanel;
import t3.utils.export.wizard.JsonImportPanel;
import t3.utils.export.wizard.sql.SqlImportPanel;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

public class OpenTabManager {

  private static OpenTabManager instance;
  private AppWindow appWindow;
  /**
   * Maps item UUIDs to tab controls. It is a BiMap so that register and the dispose listener can
   * also find the UUID from the control through inverse().
   */
  private BiMap controlsByUuid;

  private OpenTabManager() {
    this.appWindow = AppWindow.getInstance();
    this.controlsByUuid = HashBiMap.create();
  }

  /**
   * Creates the instance lazily. The constructor reads AppWindow.getInstance() once, so the window
   * present at the first call is the one used afterwards.
   */
  public static OpenTabManager getInstance() {
    if (instance == null) {
      instance = new OpenTabManager();
    }
    return instance;
  }

  /**
   * Checks only for a registered UUID; the entry disappears once its control is disposed.
   */
  public boolean isOpen(DataItem item) {
    return controlsByUuid.containsKey(item.getId());
  }

  /**
   * Shows and focuses the tab in the first open folder that holds the control; if no folder holds
   * it, nothing happens.
   */
  private void focusExistingTab(TabContent existingControl) {
    for (TabFolderManager m : TabFolderManager.openTabFolders()) {
      if (m.findItemFor(existingControl) != null) {
        m.showTab(m.findItemFor(existingControl));
        existingControl.setFocus();
        return;
      }
    }
  }

  /**
   * Returns true whenever the id is registered, even if no folder was found to show the tab, so
   * callers skip opening a new one.
   */
  private boolean focusIfOpen(DataItem item) {
    if (isOpen(item)) {
      TabContent existingControl = (TabContent) controlsByUuid.get(item.getId());
      focusExistingTab(existingControl);
      return true;
    }
    return false;
  }

  /**
   * Handles three cases. An unknown control is added and gets a dispose listener. A control
   * already under itemId is left alone. A control under another id is re-keyed without a second
   * listener, because the existing listener removes by control. The old key is removed first
   * because a Guava BiMap put rejects a value already bound to a different key. If itemId already
   * maps to some other control, put replaces that mapping.
   */
  public void register(TabContent control, UUID itemId) {
    // компонент уже зарегистрирован под другим id - переносим его на новый
    UUID id = (UUID) controlsByUuid.inverse().get(control);
    if (id == null) {
      controlsByUuid.put(itemId, control);
      trackDisposal(control);
    } else if (!id.equals(itemId)) {
      controlsByUuid.remove(id);
      controlsByUuid.put(itemId, control);
    }
  }

  /**
   * Removes by control through inverse(), so the entry goes away even after register has re-keyed
   * it.
   */
  private void trackDisposal(Control control) {
    control.addDisposeListener((DisposeEvent e) -> {
      controlsByUuid.inverse().remove(control);
    });
  }

  /**
   * Casts to the item class that matches getType(); a type without a case here opens nothing.
   */
  public void open(TabFolderManager manager, int index, DataItem item) {
    switch (item.getType()) {
      case EXPORT:
        openExportIn(manager, index, (ExportItem) item);
        break;
      case RESCHEMA:
        openReschemaIn(manager, index, (ReschemaItem) item);
        break;
      case MIGRATION_TO_SQL:
        openMigrationToSqlIn(manager, index, (MigrationToSqlItem) item);
        break;
      case MIGRATION_FROM_SQL:
        openMigrationFromSqlIn(manager, index, (MigrationFromSqlItem) item);
        break;
      case DATA_MASKING:
        openDataMaskingIn(manager, index, (DataMaskingItem) item);
        break;
      case DCS:
        openDataCompareIn(manager, index, (DataCompareItem) item);
        break;
      case JSON_IMPORT:
        openJsonImportIn(manager, index, (JsonImportItem) item);
        break;
      case CSV_IMPORT:
        openCsvImportIn(manager, index, (CsvImportItem) item);
        break;
      case SQL_IMPORT:
        openSqlImportIn(manager, index, (SqlImportItem) item);
        break;
      case COLLECTION_IMPORT:
        openCollectionImportIn(manager, index, (CollectionImportItem) item);
        break;
      case BSON_FOLDER_IMPORT:
        openBsonFolderImportIn(manager, index, (BsonFolderImportItem) item);
        break;
      case BSON_ARCHIVE_IMPORT:
        openBsonArchiveImportIn(manager, index, (BsonArchiveImportItem) item);
        break;
      case INTELLISHELL_SCRIPT:
        openIntelliShellScriptIn(manager, index, (IntelliShellScriptItem) item);
        break;
    }
  }

  /**
   * The focus check comes first, so a repeated request never builds a second panel. The dispose
   * listener is attached, and the control is recorded, only after the creator has returned and the
   * tab is shown.
   */
  private void openTab(TabFolderManager manager, int index, DataItem item, Function<TabContext, TabContent> creator) {
    if (focusIfOpen(item)) {
      return;
    }
    // папка вкладок недоступна - открываем в главном окне
    if (manager == null || manager.isDisposed()) {
      manager = appWindow.getTabFolder();
      // The caller's index belonged to the unavailable folder, so it is replaced with -1 for the
      // main folder.
      index = -1;
    }
    DTabFolder folder = manager.getConnectionInfo();
    TabItem tab = manager.createTab(folder, index, false);
    tab.setShowClose(true);
    // TabContext is built from this manager, the new tab, its folder and the item; the creator
    // returns the control placed in the tab.
    TabContent tabContent = creator.apply(new TabContext(this, tab, folder, item));
    tab.setText(item.getName());
    tab.setControl(tabContent);
    manager.showTab(tab);
    WindowOpener.activate(appWindow, AppWindow.getShell());
    trackDisposal(tabContent);
    // Keyed by the id of the item passed in, even where the creator builds its panel from a copy.
    controlsByUuid.put(item.getId(), tabContent);
  }

  public void openExport(ExportItem selectedItem) {
    // A null manager makes openTab fall back to the main window's tab folder.
    openExportIn(null, -1, selectedItem);
  }

  public void openExport(TabFolderManager manager, ExportItem selectedItem) {
    openExportIn(manager, -1, selectedItem);
  }

  private void openExportIn(TabFolderManager manager, int index, ExportItem selectedItem) {
    openTab(manager, index, selectedItem, (TabContext ctx) -> {
      ExportItem exportItem = (ExportItem) selectedItem.copy();
      ExportPanel exportTab = ExportPanel.create(ctx.context, ctx.tab, exportItem);
      exportTab.loadItem(exportItem);
      return exportTab;
    });
  }

  public void openReschema(TabFolderManager manager, ReschemaItem item) {
    openReschemaIn(manager, -1, item);
  }

  private void openReschemaIn(TabFolderManager manager, int index, ReschemaItem item) {
    // The permission check runs before openTab, so when it fails, an already open tab for this
    // item is not focused either.
    if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.RESCHEMA)) {
      return;
    }
    openTab(manager, index, item, (TabContext ctx) -> {
      ReschemaItem exportItem = (ReschemaItem) ctx.target.copy();
      ToolbarPanel tab = ToolbarPanel.create(ctx.context, ctx.tab, exportItem);
      tab.loadItem(exportItem);
      return tab;
    });
  }

  public void openJsonImport(TabFolderManager manager, JsonImportItem item) {
    openJsonImportIn(manager, -1, item);
  }

  private void openJsonImportIn(TabFolderManager manager, int index, JsonImportItem item) {
    openTab(manager, index, item, (TabContext ctx) -> {
      // Passes the item itself to the panel and takes the connection from its source node.
      return JsonImportPanel.create(ctx.context, ctx.tab, item, item.getSourceNode().getConnection());
    });
  }

  public void openCsvImport(TabFolderManager manager, CsvImportItem item) {
    openCsvImportIn(manager, -1, item);
  }

  private void openCsvImportIn(TabFolderManager manager, int index, CsvImportItem item) {
    openTab(manager, index, item, (TabContext ctx) -> {
      // Unlike the other import types, CSV works on a copy of ctx.target and takes the connection
      // from the target node.
      CsvImportItem importItem = (CsvImportItem) ctx.target.copy();
      return CsvImportPanel.create(ctx.context, ctx.tab, importItem, importItem.getTargetNode().getConnection());
    });
  }

  public void openBsonArchiveImport(TabFolderManager manager, BsonArchiveImportItem item) {
    openBsonArchiveImportIn(manager, -1, item);
  }

  private void openBsonArchiveImportIn(TabFolderManager manager, int index, BsonArchiveImportItem item) {
    openTab(manager, index, item, (TabContext ctx) -> {
      return ImportDataPanel.create(ctx.context, ctx.tab, item.getSourceNode().getConnection(), item);
    });
  }

  public void openBsonFolderImport(TabFolderManager manager, BsonFolderImportItem item) {
    openBsonFolderImportIn(manager, -1, item);
  }

  private void openBsonFolderImportIn(TabFolderManager manager, int index, BsonFolderImportItem item) {
    openTab(manager, index, item, (TabContext ctx) -> {
      return ImportDataPanel.create(ctx.context, ctx.tab, item.getSourceNode().getConnection(), item,
          item.getFolder());
    });
  }

  public void openCollectionImport(TabFolderManager manager, CollectionImportItem item) {
    openCollectionImportIn(manager, -1, item);
  }

  private void openCollectionImportIn(TabFolderManager manager, int index, CollectionImportItem item) {
    openTab(manager, index, item, (TabContext ctx) -> {
      return CollectionImportPanel.create(ctx.context, ctx.tab, item, item.getSourceNode().getConnection());
    });
  }

  public void openSqlImport(TabFolderManager manager, SqlImportItem item) {
    openSqlImportIn(manager, -1, item);
  }

  private void openSqlImportIn(TabFolderManager manager, int index, SqlImportItem item) {
    // Gated like reschema: a failed check also skips refocusing an open tab.
    if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.SQL_IMPORT)) {
      return;
    }
    openTab(manager, index, item, (TabContext ctx) -> {
      // Logged inside the creator, so telemetry is recorded only when a new tab is built, not when
      // an open one is refocused.
      TelemetryReporter.INSTANCE.logOpenedSqlImportTab();
      return SqlImportPanel.create(ctx.context, ctx.tab, item.getSourceNode().getConnection(), item);
    });
  }

  public void openMigrationFromSql(TabFolderManager manager, MigrationFromSqlItem item) {
    openMigrationFromSqlIn(manager, -1, item);
  }

  private void openMigrationFromSqlIn(TabFolderManager manager, int index, MigrationFromSqlItem item) {
    if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.SQL_MIGRATION)) {
      return;
    }
    openTab(manager, index, item, (TabContext ctx) -> {
      TelemetryReporter.INSTANCE.logOpenedMigrationFromSqlTab();
      // From-SQL migration uses the job's source connection; the to-SQL path below uses the job's
      // target connection.
      return MigrationFromSqlPanel.create(ctx.context, ctx.tab, item.getJob().getSourceConnection(), item);
    });
  }

  public void openMigrationToSql(TabFolderManager manager, MigrationToSqlItem item) {
    openMigrationToSqlIn(manager, -1, item);
  }

  private void openMigrationToSqlIn(TabFolderManager manager, int index, MigrationToSqlItem item) {
    if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.SQL_MIGRATION)) {
      return;
    }
    openTab(manager, index, item, (TabContext ctx) -> {
      TelemetryReporter.INSTANCE.logOpenedMigrationToSqlTab();
      return MigrationToSqlPanel.create(ctx.context, ctx.tab, item.getJob().getTargetConnection(), item);
    });
  }

  private void openIntelliShellScriptIn(TabFolderManager manager, int index, IntelliShellScriptItem script) {
    openTab(manager, index, script, (TabContext ctx) -> {
      // Reached through open(). Unlike openIntelliShellScript, this path gets the fallback folder
      // and window activation from openTab.
      IntelliShellScriptItem scriptItem = script.createCopy();
      UnitsView view = UnitsView.create(ctx.context, ctx.tab, scriptItem.getJobSnapshot(), scriptItem);
      view.loadItem(scriptItem);
      return view;
    });
  }

  public void openDataCompare(TabFolderManager manager, DataCompareItem item) {
    openDataCompareIn(manager, -1, item);
  }

  private void openDataCompareIn(TabFolderManager manager, int index, DataCompareItem item) {
    openTab(manager, index, item, (TabContext ctx) -> {
      // Resolves each primary and secondary connection id through MongoConnectionManager, in list
      // order. Both lists and the job are handed to the view after it is created.
      DataCompareJob jobData = item.getSettings().getJob();
      List primarySettings = new ArrayList();
      for (UUID uuid : jobData.getPrimaryConnectionIds()) {
        ConnectionSettings connectionSettings = MongoConnectionManager.getInstance().findConnection(uuid);
        primarySettings.add(connectionSettings);
      }
      List secondaryConnectionSettings = new ArrayList();
      for (UUID uuid : jobData.getSecondaryConnectionIds()) {
        ConnectionSettings connectionSettings = MongoConnectionManager.getInstance().findConnection(uuid);
        secondaryConnectionSettings.add(connectionSettings);
      }
      TelemetryReporter.INSTANCE.logOpenedDataCompareAndSync();
      DataCompareView view = DataCompareView.create(ctx.context, ctx.tab, item, appWindow.getHistory(), true);
      view.setConnections(primarySettings, secondaryConnectionSettings, item.getSettings().getJob());
      return view;
    });
  }

  /**
   * Only views implementing Refreshable are refreshed; other open tabs and closed items are
   * left as they are.
   */
  public void refreshOpenItem(DataItem item) {
    if (isOpen(item)) {
      Control control = (Control) controlsByUuid.get(item.getId());
      if (control instanceof Refreshable) {
        ((Refreshable) control).refresh();
      }
    }
  }

  public void openDataMasking(TabFolderManager manager, DataMaskingItem item) {
    openDataMaskingIn(manager, -1, item);
  }

  private void openDataMaskingIn(TabFolderManager manager, int index, DataMaskingItem item) {
    if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    openTab(manager, index, item, (TabContext ctx) -> {
      TelemetryReporter.INSTANCE.logDataMaskingOpened();
      return DataMaskingTab.create(ctx.context, ctx.tab, item.getMaskingJob().getConnection(), item);
    });
  }

  /**
   * Builds the tab itself instead of using openTab. There is no fallback for a null or disposed
   * manager, createTab receives no index, and the window is not activated.
   */
  public void openIntelliShellScript(TabFolderManager manager, IntelliShellScriptItem item, boolean openPlan) {
    if (focusIfOpen(item)) {
      return;
    }
    // The view gets its job from getScriptJob().copy() and is loaded from createCopy(), while the
    // registry key stays the original item's id.
    ScriptJob scriptJob = item.getScriptJob().copy();
    String itemName = item.getName();
    DTabFolder folder = manager.getConnectionInfo();
    TabItem tab = manager.createTab(folder, false);
    tab.setShowClose(true);
    tab.setText(itemName);
    UnitsView tabContent = UnitsView.create(folder, tab, scriptJob, item);
    TelemetryReporter.INSTANCE.logIntelliShellScriptTabOpened();
    IntelliShellScriptItem scriptJobSettings = item.createCopy();
    tabContent.loadItem(scriptJobSettings);
    tab.setControl(tabContent);
    manager.showTab(tab);
    // When openPlan is set, page 1 is selected once the item has been loaded; otherwise the view
    // keeps its initial page.
    if (openPlan && null != tabContent) {
      tabContent.selectPage(1);
    }
    trackDisposal(tabContent);
    controlsByUuid.put(item.getId(), tabContent);
  }
}
