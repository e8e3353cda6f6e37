package t3.utils.export.wizard;

import java.util.UUID;

import app.utils.connman.ConnectionSettings;
import t3.model.BsonArchiveImportItem;
import t3.model.BsonFolderImportItem;
import t3.utils.export.run.ImportSpec;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The BSON import tab: a mongodump archive, or a mongodump folder, restored by mongorestore.
 */
public class ImportDataPanel extends ImportPanel {

    protected ImportDataPanel(DTabFolder info, TabItem tab, ImportSpec.Kind kind) {
        super(info, tab, kind);
    }

    /** A new archive import into the given connection (database and collection may be null). */
    public static ImportDataPanel create(DTabFolder info, TabItem tab, UUID connectionId, String database, String collection) {
        // The kind is fixed here because the form laid out in the constructor depends on it.
        ImportDataPanel panel = new ImportDataPanel(info, tab, ImportSpec.Kind.BSON_ARCHIVE);
        panel.target(connectionId, database, collection);
        return panel;
    }

    /** A new folder import into the given connection. */
    public static ImportDataPanel createForFolder(DTabFolder info, TabItem tab, UUID connectionId, String database) {
        // There is no collection field to fill: a folder restore takes the collection names from
        // the dump.
        ImportDataPanel panel = new ImportDataPanel(info, tab, ImportSpec.Kind.BSON_FOLDER);
        panel.target(connectionId, database, null);
        return panel;
    }

    /**
     * A tab showing a saved archive import; the target, source path and options all come from the
     * item's spec.
     */
    public static ImportDataPanel create(DTabFolder info, TabItem tab, ConnectionSettings connection, BsonArchiveImportItem item) {
        ImportDataPanel panel = new ImportDataPanel(info, tab, ImportSpec.Kind.BSON_ARCHIVE);
        panel.loadItem(item);
        return panel;
    }

    /**
     * A tab showing a saved folder import; the item's spec also restores the renames in the dump
     * tree.
     */
    public static ImportDataPanel create(DTabFolder info, TabItem tab, ConnectionSettings connection, BsonFolderImportItem item,
            String folder) {
        ImportDataPanel panel = new ImportDataPanel(info, tab, ImportSpec.Kind.BSON_FOLDER);
        panel.loadItem(item);
        return panel;
    }
}
