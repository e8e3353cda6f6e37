package t3.model;

import t3.tasks.ui.TaskType;
import t3.utils.export.run.ImportSpec;

/**
 * A saved import task; the subclass is the kind of import.
 */
public abstract class ImportItem extends DataItem {

    private ImportSpec spec;

    /**
     * Subclasses pass the spec after setting its kind, so the kind and the subclass agree.
     */
    protected ImportItem(String name, ImportSpec spec) {
        setName(name);
        this.spec = spec;
    }

    public ImportSpec getSpec() {
        return spec;
    }

    public void setSpec(ImportSpec spec) {
        this.spec = spec;
    }

    /** The collection the import writes into. */
    public NodeRef getTargetNode() {
        // Built anew on each call from the spec's current target fields.
        return new NodeRef(spec.getTargetConnectionId(), spec.getTargetDatabase(), spec.getTargetCollection());
    }

    /** The node the import was opened for: its target. */
    public NodeRef getSourceNode() {
        // An import is opened on the node it writes into, so source and target are the same.
        return getTargetNode();
    }

    /** The item for an import spec, by its kind. */
    public static ImportItem of(String name, ImportSpec spec) {
        // A switch expression over the enum with no default must cover every kind, so a new kind
        // needs a case here and in typeOf.
        return switch (spec.getKind()) {
            case JSON -> new JsonImportItem(name, spec);
            case CSV -> new CsvImportItem(name, spec);
            case SQL -> new SqlImportItem(name, spec);
            case COLLECTION -> new CollectionImportItem(name, spec);
            case BSON_FOLDER -> new BsonFolderImportItem(name, spec);
            case BSON_ARCHIVE -> new BsonArchiveImportItem(name, spec);
        };
    }

    /** The task type of an import kind. */
    public static TaskType typeOf(ImportSpec.Kind kind) {
        return switch (kind) {
            case JSON -> TaskType.JSON_IMPORT;
            case CSV -> TaskType.CSV_IMPORT;
            case SQL -> TaskType.SQL_IMPORT;
            case COLLECTION -> TaskType.COLLECTION_IMPORT;
            case BSON_FOLDER -> TaskType.BSON_FOLDER_IMPORT;
            case BSON_ARCHIVE -> TaskType.BSON_ARCHIVE_IMPORT;
        };
    }

    @Override
    public TaskType getType() {
        // The type follows the spec's kind, so setSpec with a spec of another kind changes it.
        return typeOf(spec.getKind());
    }
}
