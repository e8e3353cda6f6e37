package t3.utils.export.wizard;

import java.util.UUID;

import app.utils.connman.ConnectionSettings;
import t3.model.CollectionImportItem;
import t3.utils.export.run.ImportSpec;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The COLLECTION import tab.
 */
public class CollectionImportPanel extends ImportPanel {

    /**
     * Outside this package the tab is built through the create methods, not this constructor.
     */
    CollectionImportPanel(DTabFolder info, TabItem tab) {
        super(info, tab, ImportSpec.Kind.COLLECTION);
    }

    /** A new import into the given connection, database and collection (each may be null). */
    public static CollectionImportPanel create(DTabFolder info, TabItem tab, UUID connectionId, String database, String collection) {
        CollectionImportPanel panel = new CollectionImportPanel(info, tab);
        // The panel is fully constructed before its target is filled in.
        panel.target(connectionId, database, collection);
        return panel;
    }

    /** A tab showing a saved task. */
    public static CollectionImportPanel create(DTabFolder info, TabItem tab, CollectionImportItem item, ConnectionSettings connection) {
        CollectionImportPanel panel = new CollectionImportPanel(info, tab);
        // The saved item alone fills the tab here.
        panel.loadItem(item);
        return panel;
    }
}
