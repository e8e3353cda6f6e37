package t3.utils.export.source;

import t3.utils.connman.handle.ConnectionHandle;
import t3.utils.mongo.data.options.SourceOptions;

/**
 * Helper class for encapsulating export options
 *
 */
public class ExportOptions {

    private final ConnectionHandle connection;
    private final boolean flag;
    /**
     * Export sources use this as the separator argument for path sanitizing, not as a database
     * name.
     */
    private final String databaseName;
    private final boolean flag2;
    private final boolean flag3;
    private final boolean flag4;
    private final String label;
    private final SourceOptions sourceOptions;

    private ExportOptions(ConnectionHandle connection,
            boolean flag,
            String databaseName,
            boolean flag2,
            boolean flag3,
            boolean flag4,
            String label,
            SourceOptions sourceOptions) {

        this.connection = connection;
        this.flag = flag;
        this.databaseName = databaseName;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.label = label;
        this.sourceOptions = sourceOptions;
    }

    /**
     * Short form: flag2 and flag3 are always false.
     */
    public static ExportOptions create(ConnectionHandle connection,
            boolean flag,
            String databaseName,
            boolean flag4,
            String label,
            SourceOptions sourceOptions) {

        // Argument order differs from this method's signature; flag4 sits after the two fixed
        // falses.
        return new ExportOptions(connection, flag, databaseName, false, false, flag4, label, sourceOptions);
    }

    public static ExportOptions create(ConnectionHandle connection,
            boolean flag,
            String databaseName,
            boolean flag2,
            boolean flag3,
            boolean flag4,
            String label,
            SourceOptions sourceOptions) {

        return new ExportOptions(connection, flag, databaseName, flag2, flag3, flag4, label, sourceOptions);
    }

    /**
     * Sources that list collections release this handle after building their tasks.
     */
    public ConnectionHandle getConnection() {
        return connection;
    }

    public boolean isFlagSet() {
        return flag;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public boolean isFlag2Set() {
        return flag2;
    }

    public boolean isFlag3Set() {
        return flag3;
    }

    public boolean isFlag4Set() {
        return flag4;
    }

    public String getLabel() {
        return label;
    }

    /*
     * The same settings as the export sources read them: the first flag turns on the incremental
     * export (sorted on the field named by the label, resuming after the last exported value) and
     * reads partially; the third asks for the detailed schema and the whole result; the second and
     * fourth cap the documents read (at the masking limit, or at the maximum).
     */
    public String getSortField() {
        return label;
    }

    public boolean isSortEnabled() {
        return flag;
    }

    public boolean isPartialRead() {
        return flag;
    }

    public boolean isFullSchema() {
        return flag3;
    }

    public boolean isLazy() {
        return flag3;
    }

    public boolean isLimitSet() {
        return flag4;
    }

    public boolean isNoLimit() {
        return flag2;
    }

    public SourceOptions getSourceOptions() {
        return sourceOptions;
    }

}
