package t3.utils.export;

/**
 * What an export writes: a file format, BSON through mongodump, or another collection.
 */
public enum ExportFormat {
    JSON("JSON", "json"),
    CSV("CSV", "csv"),
    EXCEL("Excel", "xlsx"),
    SQL("SQL", "sql"),
    MONGODUMP("BSON - mongodump", "bson"),
    /**
     * COLLECTION writes no file, so it has no extension.
     */
    COLLECTION("Another collection", null);

    private final String label;
    private final String extension;

    ExportFormat(String label, String extension) {
        this.label = label;
        this.extension = extension;
    }

    public String getLabel() {
        return label;
    }

    /** The file name extension, or null when the format writes no files. */
    public String getExtension() {
        return extension;
    }

    /** Whether the format can also be written to the clipboard. */
    public boolean supportsClipboard() {
        // EXCEL, MONGODUMP and COLLECTION cannot go to the clipboard.
        return this == JSON || this == CSV || this == SQL;
    }
}
