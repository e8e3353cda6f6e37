package t3.model;

import t3.utils.export.run.ImportSpec;

/**
 * A saved JSON import task.
 */
public class JsonImportItem extends ImportItem {

    public JsonImportItem(String name, ImportSpec spec) {
        // Sets the spec's kind to JSON, whatever kind it had, before it is stored.
        super(name, spec.setKind(ImportSpec.Kind.JSON));
    }
}
