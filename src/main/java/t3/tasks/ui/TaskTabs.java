package t3.tasks.ui;

import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.fromsql.MigrationFromSqlPanel;
import t3.eldanex.gui.tosql.MigrationToSqlPanel;
import t3.utils.export.wizard.CollectionImportPanel;
import t3.utils.export.wizard.CsvImportPanel;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.wizard.ImportDataPanel;
import t3.utils.export.wizard.JsonImportPanel;
import t3.utils.export.wizard.TransferEditor;
import t3.utils.export.wizard.sql.SqlImportPanel;
import t3.utils.swt.tabs.ConnectionInfo2;
import t3.utils.swt.tabs.ConnectionManager;
import t3.utils.swt.tabs.TabItem;

/**
 * Opens a new, empty editor tab for a transfer task type (export, the imports, SQL migration) in
 * the main window's tab folder.
 */
public final class TaskTabs {

    private TaskTabs() {
    }

    /** The new editor, or null when the type has no transfer editor (its area opens it). */
    public static TransferEditor open(TaskType type, UUID connectionId, String database, String collection) {
        ConnectionManager manager = AppWindow.getInstance().getTabFolder();
        ConnectionInfo2 info = manager.getConnectionInfo();
        TabItem tab = manager.newTab(info, true);
        TransferEditor editor = switch (type) {
            case EXPORT -> ExportPanel.create(info, tab);
            case JSON_IMPORT -> JsonImportPanel.create(info, tab, connectionId, database, collection);
            case CSV_IMPORT -> CsvImportPanel.create(info, tab, null, connectionId, database, collection);
            case COLLECTION_IMPORT -> CollectionImportPanel.create(info, tab, connectionId, database, collection);
            case SQL_IMPORT -> SqlImportPanel.create(info, tab, connectionId, database, collection);
            case BSON_ARCHIVE_IMPORT -> ImportDataPanel.create(info, tab, connectionId, database, collection);
            case BSON_FOLDER_IMPORT -> ImportDataPanel.createForFolder(info, tab, connectionId, database);
            case MIGRATION_FROM_SQL -> MigrationFromSqlPanel.create(info, tab, connectionId, null);
            case MIGRATION_TO_SQL -> MigrationToSqlPanel.create(info, tab, null, java.util.List.of());
            default -> null;
        };
        if (editor == null) {
            tab.dispose();
            return null;
        }
        tab.setControl(editor);
        manager.add(tab);
        return editor;
    }
}
