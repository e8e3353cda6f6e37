package t3.utils.export.formatoptions;

import java.util.ArrayList;
import java.util.List;

import t3.utils.export.ColumnType;
import t3.utils.export.fields.ExportField;

/**
 * CSV settings of an export (fields, encapsulator, headers, record separator) and of an import
 * (column names and types, header, skipped lines, trimming, empty fields, dotted and numbered
 * names).
 */
public class CsvOptions {

    /** What an import does with an empty field. */
    public enum EmptyFieldImportStrategy {
        /**
         * MAKE_EMPTY_STRING is the default.
         */
        MAKE_EMPTY_STRING, MAKE_NULL, SKIP_FIELD
    }

    /**
     * Used by both export and import.
     */
    public char delimiter = DelimiterOption.COMMA.getDelimiter();

    // export
    public Character encapsulator = '"';
    public boolean includeHeaders = true;
    public boolean unixRecordSeparator = true;
    public boolean escapeControlChars;
    /** The fields written as columns; empty means the fields of the documents as found. */
    public List<ExportField> fields = new ArrayList<>();

    // import
    public Character quoteChar = '"';
    public boolean noHeaderRow;
    /**
     * Lines dropped at the top of the file before the header row, or before the data when there is
     * no header.
     */
    public int skipLines;
    /** The names read from the header row (or "field1".. without one). */
    public List<String> columnNames;
    /** Names given instead of the detected ones; null keeps those. */
    public List<String> customColumnNames;
    /** Per column: TRUE leaves the column out. */
    public Boolean[] skippedColumns;
    /** Per column: the import type; null or AUTO guesses from the value. */
    public ColumnType[] columnTypes;
    public boolean trimLeading;
    public boolean trimTrailing;
    public boolean unescape;
    /** Keep "a.b" as a field name instead of building {a: {b: ...}}. */
    public boolean keepDottedNames;
    /** Keep "tags.0" as a field name instead of building an array. */
    public boolean keepNumberedNames;
    /**
     * Empty fields become "" unless changed.
     */
    public EmptyFieldImportStrategy emptyFieldStrategy = EmptyFieldImportStrategy.MAKE_EMPTY_STRING;
    /** The rows shown in the preview; cleared when a setting changes. */
    public transient List<List<String>> cachedPreview;

    /** The column names in use: the custom ones when given. */
    public List<String> effectiveColumnNames() {
        // Null when neither list is set.
        return customColumnNames != null ? customColumnNames : columnNames;
    }
}
