/*
 * A saved import task whose spec gets kind BSON_ARCHIVE through setKind before it is handed to
 * ImportItem.
 */
package t3.model;

import t3.utils.export.run.ImportSpec;

/**
 * A saved BSON_ARCHIVE import task.
 */
public class BsonArchiveImportItem extends ImportItem {

    public BsonArchiveImportItem(String name, ImportSpec spec) {
        super(name, spec.setKind(ImportSpec.Kind.BSON_ARCHIVE));
    }
}
