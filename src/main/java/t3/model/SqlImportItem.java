package t3.model;

import t3.utils.export.run.ImportSpec;

/**
 * A saved SQL import task.
 */
public class SqlImportItem extends ImportItem {

    public SqlImportItem(String name, ImportSpec spec) {
        // Sets the spec's kind to SQL, whatever kind it had, before it is stored.
        super(name, spec.setKind(ImportSpec.Kind.SQL));
    }
}
