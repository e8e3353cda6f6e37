package t3.eldanex.gui.tosql;

import java.util.List;

import org.apache.commons.math3.util.Pair;

import app.utils.connman.MongoServerConnection;
import t3.model.MigrationToSqlItem;
import t3.utils.export.wizard.MigrationPanel;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;
import t3.veltavio.model.SqlConnection;

/**
 * The "MongoDB to SQL" migration tab.
 */
public class MigrationToSqlPanel extends MigrationPanel {

    MigrationToSqlPanel(DTabFolder info, TabItem tab) {
        super(info, tab, false);
    }

    /** A new migration of the given (database, collection) pairs of a connection. */
    public static MigrationToSqlPanel create(DTabFolder info, TabItem tab, MongoServerConnection connection, List mongoDbSources) {
        MigrationToSqlPanel panel = new MigrationToSqlPanel(info, tab);
        // Unchecked: the list must hold Pair<String, String> of (database, collection).
        List<Pair<String, String>> sources = mongoDbSources;
        // Only the first pair's database is used; collections of other databases are left out. An
        // empty list gives a null database and no collections.
        String database = sources.isEmpty() ? null : sources.get(0).getFirst();
        panel.setup(null, connection == null ? null : connection.getId(), database,
                sources.stream().filter(p -> p.getFirst().equals(database)).map(Pair::getSecond).toList());
        return panel;
    }

    /** A tab showing a saved migration task. */
    public static MigrationToSqlPanel create(DTabFolder info, TabItem tab, SqlConnection target, MigrationToSqlItem item) {
        MigrationToSqlPanel panel = new MigrationToSqlPanel(info, tab);
        panel.loadItem(item);
        return panel;
    }

    /** Kept for the opener, which calls it when the tab goes away: nothing is left to start then. */
    public void startMigration() {
    }
}
