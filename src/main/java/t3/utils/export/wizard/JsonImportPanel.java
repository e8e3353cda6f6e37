package t3.utils.export.wizard;

import java.util.UUID;

import app.utils.connman.ConnectionSettings;
import t3.model.JsonImportItem;
import t3.utils.export.run.ImportSpec;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The JSON import tab.
 */
public class JsonImportPanel extends ImportPanel {

    /**
     * Package-private; tabs are opened through the create methods.
     */
    JsonImportPanel(DTabFolder info, TabItem tab) {
        super(info, tab, ImportSpec.Kind.JSON);
    }

    /** A new import into the given connection, database and collection (each may be null). */
    public static JsonImportPanel create(DTabFolder info, TabItem tab, UUID connectionId, String database, String collection) {
        JsonImportPanel panel = new JsonImportPanel(info, tab);
        // Null arguments leave the matching target field blank.
        panel.target(connectionId, database, collection);
        return panel;
    }

    /** A tab showing a saved task. */
    public static JsonImportPanel create(DTabFolder info, TabItem tab, JsonImportItem item, ConnectionSettings connection) {
        // The target and the source file come from the saved item's spec.
        JsonImportPanel panel = new JsonImportPanel(info, tab);
        panel.loadItem(item);
        return panel;
    }
}
