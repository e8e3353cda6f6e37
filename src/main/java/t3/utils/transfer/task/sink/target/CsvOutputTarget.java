/*
 * Formats documents as CSV rows through a writer borrowed from a TextOutput. Open writes the
 * header row when the options ask for it. Write converts each document and looks up every
 * configured field by its dotted path. Close only flushes and leaves the writer to the output's
 * own close. Field names that held embedded documents or arrays are collected along the way, and
 * getWarning reports them after the export.
 */
package t3.utils.transfer.task.sink.target;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.fields.ExportField;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.transfer.task.sink.source.TextOutput;

/**
 * Writes one row per document with the fields of the options as columns; values holding the
 * delimiter, the encapsulator or a line break are encapsulated, with the encapsulator doubled.
 */
public final class CsvOutputTarget implements OutputTarget {

    private final CsvOptions options;
    /**
     * Insertion-ordered and without duplicates, so the warning lists each nested field once, in
     * the order it was first met.
     */
    private final Set<String> nestedFields = new LinkedHashSet<>();
    private Writer out;

    public CsvOutputTarget(CsvOptions options) {
        this.options = options;
    }

    private String newline() {
        return options.unixRecordSeparator ? "\n" : "\r\n";
    }

    @Override
    public void open(TextOutput source) throws IOException {
        out = source.getWriter();
        if (options.includeHeaders) {
            writeRow(options.fields.stream().map(ExportField::getName).toList());
        }
    }

    @Override
    public void write(DocumentAttribute document) throws IOException {
        Document doc = JsonDocumentReader.toDocument(document);
        List<String> row = options.fields.stream().map(f -> {
            Object value = FieldValues.get(doc, f.getName());
            if (FieldValues.isNested(value)) {
                nestedFields.add(f.getName());
            }
            return FieldValues.text(value);
        }).toList();
        writeRow(row);
    }

    private void writeRow(List<String> values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(options.delimiter);
            }
            line.append(quote(values.get(i)));
        }
        out.write(line.append(newline()).toString());
    }

    private String quote(String value) {
        // Control characters are escaped before the quoting check, so with this option on, a value
        // with a line break no longer needs encapsulating.
        String v = options.escapeControlChars ? value.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") : value;
        Character enc = options.encapsulator;
        // Without an encapsulator, values are written unquoted even when they hold the delimiter.
        if (enc == null) {
            return v;
        }
        String e = String.valueOf(enc);
        if (v.indexOf(options.delimiter) >= 0 || v.contains(e) || v.contains("\n") || v.contains("\r")) {
            // For example, with a double quote as encapsulator, the value say "hi" is written as
            // "say ""hi""".
            return e + v.replace(e, e + e) + e;
        }
        return v;
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public String getWarning() {
        if (nestedFields.isEmpty()) {
            return null;
        }
        return "The CSV output contains JSON text because the following fields\n"
                + "were found to contain embedded documents:\n\n" + String.join(", ", nestedFields);
    }

    @Override
    public String getDisplayString() {
        return "CSV";
    }
}
