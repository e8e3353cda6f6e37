/*
 * A saved import task whose spec gets kind COLLECTION through setKind before it is handed to
 * ImportItem.
 */
package t3.model;

import t3.utils.export.run.ImportSpec;

/**
 * A saved COLLECTION import task.
 */
public class CollectionImportItem extends ImportItem {

    public CollectionImportItem(String name, ImportSpec spec) {
        super(name, spec.setKind(ImportSpec.Kind.COLLECTION));
    }
}
