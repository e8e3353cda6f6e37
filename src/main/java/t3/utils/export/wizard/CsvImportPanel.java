package t3.utils.export.wizard;

import java.util.UUID;

import app.utils.connman.ConnectionSettings;
import t3.model.CsvImportItem;
import t3.utils.export.run.ImportSpec;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The CSV import tab.
 */
public class CsvImportPanel extends ImportPanel {

    CsvImportPanel(DTabFolder info, TabItem tab) {
        // The kind fixes which import this tab runs. Code outside the package gets one through
        // create.
        super(info, tab, ImportSpec.Kind.CSV);
    }

    /** A new import into the given connection, database and collection (each may be null). */
    public static CsvImportPanel create(DTabFolder info, TabItem tab, Object source, UUID connectionId, String database, String collection) {
        CsvImportPanel panel = new CsvImportPanel(info, tab);
        // Filled only after construction, so the panel exists before target() touches it.
        panel.target(connectionId, database, collection);
        return panel;
    }

    /** A tab showing a saved task. */
    public static CsvImportPanel create(DTabFolder info, TabItem tab, CsvImportItem item, ConnectionSettings connection) {
        CsvImportPanel panel = new CsvImportPanel(info, tab);
        panel.loadItem(item);
        return panel;
    }
}
