package t3.eldanex.gui.fromsql;

import java.util.UUID;

import t3.model.MigrationFromSqlItem;
import t3.utils.export.wizard.MigrationPanel;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;
import t3.veltavio.model.SqlConnection;

/**
 * The "SQL to MongoDB" migration tab.
 */
public class MigrationFromSqlPanel extends MigrationPanel {

    MigrationFromSqlPanel(DTabFolder info, TabItem tab) {
        super(info, tab, true);
    }

    /** A new migration into a MongoDB connection (the SQL kind is chosen with the SQL connection). */
    public static MigrationFromSqlPanel create(DTabFolder info, TabItem tab, UUID connectionId, String rdbmsType) {
        MigrationFromSqlPanel panel = new MigrationFromSqlPanel(info, tab);
        // Only the MongoDB connection id is set here; the other arguments stay null.
        panel.setup(null, connectionId, null, null);
        return panel;
    }

    /** A tab showing a saved migration task. */
    public static MigrationFromSqlPanel create(DTabFolder info, TabItem tab, SqlConnection source, MigrationFromSqlItem item) {
        MigrationFromSqlPanel panel = new MigrationFromSqlPanel(info, tab);
        // A saved task fills the panel from its item and does not go through setup.
        panel.loadItem(item);
        return panel;
    }
}
