/*
 * Works out which feature areas in the loaded settings still have no local data, and copies the
 * chosen ones into the local connection stores, task repository and saved queries.
 * getImportableFeatures pairs the settings from settingsSupplier with the locally present areas
 * from installedSourcesSupplier and caches the result. The settings are loaded at most once, and
 * that one copy is shared by every import step. importFeatures runs connections, tasks and queries
 * in that order and shows one notification counting what was imported.
 */
package t3.eldanex.gui.wizard;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.bookmarks.BookmarkImporter;
import t3.eldanex.gui.query.saved.SavedQueryStore;
import t3.eldanex.gui.querybuilder.QueryBuilderStore;
import t3.eldanex.gui.sqlquery.SqlQueryStore;
import t3.eldanex.gui.activation.FeatureArea;
import t3.eldanex.gui.activation.ImportSettingsDialog;
import t3.model.DataItem;
import t3.tasks.TaskRepository;
import app.utils.FeatureFlag;
import t3.utils.audit.AuditLog;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionStore;
import t3.utils.connman.tree.ConnectionFolders;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.query.QueryHistory;
import t3.utils.appdata.RegularEditionContents;

/**
 * Imports connections, tasks, and saved queries from Studio 3T Desktop.
 */
public class SettingsImporter {

  /**
   * Loads the settings to import from; getSettings calls it at most once.
   */
  private final Supplier settingsSupplier;
  /**
   * Yields the feature areas that already hold data locally.
   */
  private final Supplier installedSourcesSupplier;
  private RegularEditionContents cachedSettings;
  /**
   * Computed on first request and never reset, so later calls, even after an import, return the
   * same set.
   */
  private Set pendingFeatures;

  public SettingsImporter() {
    this(RegularEditionContents::load, SettingsImporter::detectFeatures);
  }

  /**
   * Package-private, so both sources can be replaced, for example with fixed sets.
   */
  SettingsImporter(Supplier settingsSupplier, Supplier installedSourcesSupplier) {
    this.settingsSupplier = settingsSupplier;
    this.installedSourcesSupplier = installedSourcesSupplier;
  }

  public boolean hasImportableFeatures() {
    // With the flag off, nothing is loaded or detected at all.
    return FeatureFlag.ACCESS_MANAGER.isEnabled() && !getImportableFeatures().isEmpty();
  }

  public Set getImportableFeatures() {
    if (this.pendingFeatures != null) {
      return this.pendingFeatures;
    }

    Set installed = (Set) this.installedSourcesSupplier.get();
    // If every area already has local data, nothing can be imported and loading the settings is
    // skipped.
    if (installed.size() == FeatureArea.values().length) {
      this.pendingFeatures = EnumSet.noneOf(FeatureArea.class);
      return this.pendingFeatures;
    }

    RegularEditionContents settings = this.getSettings();
    this.pendingFeatures = ImportFeatures.subtractFeatures(ImportFeatures.collectFeatures(settings), installed);
    return this.pendingFeatures;
  }

  public void openImportDialog(Shell shell) {
    Set features = this.getImportableFeatures();
    if (features.isEmpty()) {
      MessageDialogs.showInfo(shell, "Import Settings", "There is nothing to import from Studio 3T Desktop.");
      return;
    }

    ImportSettingsDialog dialog = new ImportSettingsDialog(shell, features);
    if (dialog.open() != 0) {
      return;
    }

    this.importFeatures(shell, dialog.getSelectedCategories());
  }

  public void importFeatures(Shell shell, Set categories) {
    try {
      int connections = 0;
      int tasks = 0;
      int queries = 0;
      // A failure in one step skips the later steps, but whatever the earlier steps wrote stays.
      if (categories.contains(FeatureArea.CONNECTIONS)) {
        connections = this.importConnections();
      }
      if (categories.contains(FeatureArea.TASKS)) {
        tasks = this.importTasks();
      }
      if (categories.contains(FeatureArea.QUERIES)) {
        queries = this.importQueries();
      }
      // The notification appears only when something was counted, so an empty selection shows
      // nothing.
      if (connections + tasks + queries > 0) {
        showImportSummary(connections, tasks, queries);
      }
    } catch (RuntimeException | IOException e) {
      Logger.error(e, "Failed to import settings");
      MessageDialogs.showErrorDialog(shell, "Import Settings", "Settings could not be imported. See the log file for details.");
    }
  }

  /**
   * Finds the areas that already hold local data, which getImportableFeatures then leaves out of
   * the import.
   */
  private static Set detectFeatures() {
    Set features = EnumSet.noneOf(FeatureArea.class);
    if (hasConnectionsToImport()) {
      features.add(FeatureArea.CONNECTIONS);
    }
    if (!TaskRepository.getInstance().getTasks().isEmpty()) {
      features.add(FeatureArea.TASKS);
    }
    if (hasQueriesToImport()) {
      features.add(FeatureArea.QUERIES);
    }
    return features;
  }

  private static boolean hasConnectionsToImport() {
    return hasImportableItems(MongoConnectionManager.getInstance().getConnectionStore())
        || hasImportableItems(SqlConnectionManager.getInstance());
  }

  private static boolean hasImportableItems(ConnectionStore in) {
    // The program ships no built-in connections, so every saved connection counts.
    return !in.isEmpty();
  }

  private static boolean hasQueriesToImport() {
    // An entry in any of the four local stores marks QUERIES as present.
    return !QueryHistory.getInstance().getEntries().isEmpty() || !SqlQueryStore.getSavedQueries().isEmpty()
        || !SavedQueryStore.getSavedQueries().isEmpty()
        || !QueryBuilderStore.getSavedQueries().isEmpty();
  }

  private RegularEditionContents getSettings() {
    if (this.cachedSettings == null) {
      this.cachedSettings = (RegularEditionContents)this.settingsSupplier.get();
    }

    return this.cachedSettings;
  }

  private int importConnections() {
    RegularEditionContents settings = this.getSettings();
    List mongoConnections = settings.getConnections();
    List sqlConnections = settings.getSqlConnections();
    importItems(MongoConnectionManager.getInstance().getConnectionStore(), mongoConnections);
    importItems(SqlConnectionManager.getInstance(), sqlConnections);
    // Counts the descriptors handed over, not anything the stores report back.
    return mongoConnections.size() + sqlConnections.size();
  }

  private static void importItems(ConnectionStore store, List connections) {
    // An empty list is skipped, so it reaches neither the store nor the audit log.
    if (connections.isEmpty()) {
      return;
    }
    UUID folder = ConnectionFolders.getImportFolderId();
    // Sets the folder on the descriptors inside the cached settings, so every imported connection
    // lands in the import folder.
    connections.forEach((Consumer<ConnectionDescriptor>) connection -> connection.setFolderId(folder));
    store.insertConnections(-1, connections);
    logImportedConnections(connections);
  }

  private int importTasks() throws IOException {
    List tasks = this.getSettings().getTasks();
    TaskRepository manager = TaskRepository.getInstance();
    Iterator iterator = tasks.iterator();

    while(iterator.hasNext()) {
      DataItem task = (DataItem)iterator.next();
      // Writes the task into the tasks folder and adds it to the list.
      manager.update(task);
    }

    // Every task in the list is counted; an IOException from update ends the loop and leaves the
    // earlier tasks written.
    return tasks.size();
  }

  private int importQueries() {
    List bookmarks = this.getSettings().getBookmarks();
    int imported = BookmarkImporter.importBookmarks(bookmarks);
    // A shortfall is only logged, and the summary shows the smaller count.
    if (imported < bookmarks.size()) {
      Logger.warn("Imported {0} of {1} saved queries", imported, bookmarks.size());
    }

    return imported;
  }

  private static void showImportSummary(int connections, int tasks, int queries) {
    List parts = new ArrayList();
    if (connections > 0) {
      parts.add(connections + (connections == 1 ? " connection" : " connections"));
    }

    if (tasks > 0) {
      parts.add(tasks + (tasks == 1 ? " task" : " tasks"));
    }

    if (queries > 0) {
      parts.add(queries + (queries == 1 ? " query" : " queries"));
    }

    // For 1 connection, 2 tasks and 3 queries, this shows "Imported 1 connection, 2 tasks and 3
    // queries."
    MessageSeverity.INSTANCE.show(null, NotificationStyle.INFO, "Imported " + joinSummary(parts) + ".");
  }

  private static String joinSummary(List parts) {
    // Zero parts give an empty string and one part stands alone; two parts such as "2 tasks" and
    // "1 query" give "2 tasks and 1 query".
    if (parts.size() < 2) {
      return String.join("", parts);
    } else {
      String main = String.join(", ", parts.subList(0, parts.size() - 1));
      return main + " and " + (String)parts.get(parts.size() - 1);
    }
  }

  private static void logImportedConnections(List connections) {
    if (!AuditLog.isEnabled()) {
      return;
    }
    // Each connection gets its own record, with its own timestamp, marked as successful.
    connections.forEach((Consumer<ConnectionDescriptor>) connection -> AuditLog.record(ZonedDateTime.now(),
        "Settings Import", connection.getName(), "Import", true));
  }
}
