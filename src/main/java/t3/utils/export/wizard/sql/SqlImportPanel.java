package t3.utils.export.wizard.sql;

import java.util.UUID;

import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionSettings;
import t3.model.SqlImportItem;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.wizard.ImportPanel;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The SQL import tab: the rows of a query on a SQL connection into a collection.
 */
public class SqlImportPanel extends ImportPanel {

    SqlImportPanel(DTabFolder info, TabItem tab) {
        super(info, tab, ImportSpec.Kind.SQL);
    }

    /** A new SQL import; the source is a saved SQL connection (or null), the target a database and collection. */
    public static SqlImportPanel create(DTabFolder info, TabItem tab, Object sqlSource, String database, String collection) {
        SqlImportPanel panel = new SqlImportPanel(info, tab);
        panel.target(null, database, collection);
        if (sqlSource instanceof ConnectionDescriptor connection) {
            panel.sqlConnection.select(connection.getId());
        }
        return panel;
    }

    public static SqlImportPanel create(DTabFolder info, TabItem tab, ConnectionSettings connection, SqlImportItem item) {
        SqlImportPanel panel = new SqlImportPanel(info, tab);
        panel.loadItem(item);
        return panel;
    }

    /** A new SQL import into a collection of a connection. */
    public static SqlImportPanel create(DTabFolder info, TabItem tab, UUID connectionId, String database, String collection) {
        SqlImportPanel panel = new SqlImportPanel(info, tab);
        panel.target(connectionId, database, collection);
        return panel;
    }
}
