package t3.model;

import t3.utils.export.run.ImportSpec;

/**
 * A saved CSV import task.
 */
public class CsvImportItem extends ImportItem {

    public CsvImportItem(String name, ImportSpec spec) {
        // The given spec's kind is set to CSV before the superclass receives it.
        super(name, spec.setKind(ImportSpec.Kind.CSV));
    }
}
