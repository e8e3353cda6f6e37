package app.eldanex.gui;

import java.util.List;

import app.utils.connman.MongoServerConnection;
import t3.utils.export.ExportFormat;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.export.source.ServerExportSource;
import t3.utils.swt.tabs.DTabFolder;

/**
 * An export tab to open: the window, what is exported and in which format, where the export was
 * started from (for the usage statistics) and the tab folder.
 */
public final class ImportWizardTask {

    private final AppWindow appWindow;
    /**
     * Raw list of export sources. The second constructor puts in at most one.
     */
    private final List sources;
    private final ExportFormat format;
    private final String eventLabel;
    private final DTabFolder info;

    public ImportWizardTask(AppWindow appWindow, List sources, ExportFormat format, String eventLabel, DTabFolder info) {
        this.appWindow = appWindow;
        this.sources = sources;
        this.format = format;
        this.eventLabel = eventLabel;
        this.info = info;
    }

    /**
     * An export of a database of the connection (of the whole server without a database), in JSON,
     * the format the export tab starts with.
     */
    public ImportWizardTask(AppWindow appWindow, MongoServerConnection connection, String database, String eventLabel, DTabFolder info) {
        // Without a connection the source list is empty. With one, it holds a single source keyed
        // by the connection's id: the whole server when database is null, else that database.
        // List.of makes the list immutable.
        this(appWindow,
                connection == null ? List.of()
                        : List.of(database == null ? new ServerExportSource(connection.getId())
                                : new DatabaseExportSource(connection.getId(), database)),
                ExportFormat.JSON, eventLabel, info);
    }

    public AppWindow getAppWindow() {
        return appWindow;
    }

    public List getSources() {
        return sources;
    }

    public ExportFormat getFormat() {
        return format;
    }

    public String getEventLabel() {
        return eventLabel;
    }

    public DTabFolder getInfo() {
        return info;
    }
}
