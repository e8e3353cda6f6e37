package t3.model;

import t3.utils.export.run.ImportSpec;

/**
 * A saved BSON_FOLDER import task.
 */
public class BsonFolderImportItem extends ImportItem {

    public BsonFolderImportItem(String name, ImportSpec spec) {
        // The given spec's kind is set to BSON_FOLDER before the superclass receives it.
        super(name, spec.setKind(ImportSpec.Kind.BSON_FOLDER));
    }

    /** The mongodump folder. */
    public String getFolder() {
        // The folder is read from the spec's source path.
        return getSpec().getSourcePath();
    }
}
