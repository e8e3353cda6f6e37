package t3.utils.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.formatoptions.CsvOptions.EmptyFieldImportStrategy;

/**
 * A CSV file: one document per row, the columns named by the header row (or field1, field2, ...).
 * Values are typed by the column types of the options (or guessed), dotted names make embedded
 * documents and numbered parts arrays, unless the options keep such names as they are.
 */
public class CsvImportSource extends FileImportInput {

    private final CsvOptions options;

    public CsvImportSource(Path path, CsvOptions options) {
        super(path);
        this.options = options;
    }

    public CsvOptions getCsvOptions() {
        return options;
    }

    /** Reads one record (which may span lines inside quotes); null at the end. */
    static List<String> readRecord(BufferedReader reader, char delimiter, Character quote) throws IOException {
        // One character at a time: a quote opens quoting only at the start of a field, a doubled
        // quote inside quotes is one literal quote, and a newline ends the record only outside
        // quotes; so a,"b""c",d gives [a, b"c, d].
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // Tells end of file apart from an empty line: an empty line returns [""], end of file
        // returns null.
        boolean any = false;
        int c;
        while ((c = reader.read()) != -1) {
            any = true;
            char ch = (char) c;
            if (quoted) {
                if (quote != null && ch == quote) {
                    // Peeks one character past a quote; reset() pushes it back unless it was the
                    // end of the file.
                    reader.mark(1);
                    int next = reader.read();
                    if (next == quote) {
                        field.append(ch);
                    } else {
                        quoted = false;
                        if (next != -1) {
                            reader.reset();
                        }
                    }
                } else {
                    field.append(ch);
                }
            } else if (quote != null && ch == quote && field.length() == 0) {
                quoted = true;
            } else if (ch == delimiter) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n') {
                break;
            } else if (ch != '\r') {
                field.append(ch);
            }
        }
        if (!any) {
            return null;
        }
        // The last field is always added, so "a," gives [a, ""].
        fields.add(field.toString());
        return fields;
    }

    @Override
    public Input open() throws IOException {
        long size = Files.size(path);
        FileImportSource.CountingStream counting = new FileImportSource.CountingStream(Files.newInputStream(path));
        BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(counting, StandardCharsets.UTF_8));
        // Skips whole records, so a quoted field that spans lines counts as one.
        for (int i = 0; i < options.skipLines; i++) {
            readRecord(reader, options.delimiter, options.quoteChar);
        }
        if (!options.noHeaderRow) {
            List<String> header = readRecord(reader, options.delimiter, options.quoteChar);
            // An empty file leaves an empty list of names, so rows then yield no fields unless
            // names are generated.
            options.columnNames = header == null ? List.of() : header;
        }
        return new Input() {
            @Override
            public Document next() throws IOException {
                List<String> row;
                do {
                    row = readRecord(reader, options.delimiter, options.quoteChar);
                } while (row != null && row.size() == 1 && row.get(0).isEmpty());
                if (row == null) {
                    return null;
                }
                // Names are made when there are none, or when there is no header and a row is
                // wider: a first row of 3 cells gives field1 to field3, a later row of 5 gives
                // field1 to field5.
                if (options.columnNames == null || options.noHeaderRow && options.columnNames.size() < row.size()) {
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < row.size(); i++) {
                        names.add("field" + (i + 1));
                    }
                    options.columnNames = names;
                }
                return toDocument(row);
            }

            @Override
            public long position() {
                return counting.count;
            }

            @Override
            public long total() {
                return size;
            }

            @Override
            public void close() throws IOException {
                reader.close();
            }
        };
    }

    Document toDocument(List<String> row) {
        List<String> names = options.effectiveColumnNames();
        Document document = new Document();
        // Cells beyond the names are dropped, and a short row simply adds fewer fields.
        for (int i = 0; i < row.size() && i < names.size(); i++) {
            if (options.skippedColumns != null && i < options.skippedColumns.length && Boolean.TRUE.equals(options.skippedColumns[i])) {
                continue;
            }
            String text = row.get(i);
            // Trimming comes before unescaping, so an escaped tab or newline at an edge survives
            // the trim.
            if (options.trimLeading) {
                text = text.stripLeading();
            }
            if (options.trimTrailing) {
                text = text.stripTrailing();
            }
            if (options.unescape) {
                text = unescape(text);
            }
            Object value;
            // Empty after trimming: SKIP_FIELD leaves the field out, MAKE_NULL stores null, any
            // other strategy stores "".
            if (text.isEmpty()) {
                if (options.emptyFieldStrategy == EmptyFieldImportStrategy.SKIP_FIELD) {
                    continue;
                }
                value = options.emptyFieldStrategy == EmptyFieldImportStrategy.MAKE_NULL ? null : "";
            } else {
                // Columns without a type, or beyond the array, are typed as AUTO.
                ColumnType type = options.columnTypes != null && i < options.columnTypes.length ? options.columnTypes[i] : null;
                value = typed(text, type == null ? ColumnType.AUTO : type);
            }
            put(document, names.get(i), value);
        }
        return document;
    }

    /** Turns \n, \r, \t and \\ into their characters in one pass from left to right. */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each backslash pair is consumed together, so backslash, backslash, n gives a
            // backslash then n; an unknown pair such as \x and a trailing backslash stay as they
            // are.
            if (ch == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == 'n' || next == 'r' || next == 't' || next == '\\') {
                    out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 't' ? '\t' : '\\');
                    i++;
                    continue;
                }
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Explicit types parse the trimmed text and throw on bad input, except BOOLEAN, where anything
     * but "true" in any case is false.
     */
    static Object typed(String text, ColumnType type) {
        switch (type) {
            case STRING:
                return text;
            case INT32:
                return Integer.parseInt(text.trim());
            case INT64:
                return Long.parseLong(text.trim());
            case DOUBLE:
                return Double.parseDouble(text.trim());
            case DECIMAL:
                return new Decimal128(new BigDecimal(text.trim()));
            case BOOLEAN:
                return Boolean.parseBoolean(text.trim());
            case OBJECT_ID:
                return new ObjectId(text.trim());
            case DATE:
                String t = text.trim();
                // Exactly 10 characters are read as a yyyy-MM-dd date at midnight UTC; anything
                // else must be an ISO instant.
                return t.length() == 10 ? Date.from(LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC)) : Date.from(Instant.parse(t));
            default:
                // AUTO checks the untrimmed text: up to 9 digits always fit an int and 10 to 18 a
                // long, so 1234567890 becomes a Long; 19 digits stay text, a decimal needs digits
                // on both sides of the point, and only lowercase true and false become booleans.
                if (text.matches("-?\\d{1,9}")) {
                    return Integer.parseInt(text);
                }
                if (text.matches("-?\\d{10,18}")) {
                    return Long.parseLong(text);
                }
                if (text.matches("-?\\d+\\.\\d+([eE][-+]?\\d+)?")) {
                    return Double.parseDouble(text);
                }
                if (text.equals("true") || text.equals("false")) {
                    return Boolean.parseBoolean(text);
                }
                return text;
        }
    }

    /** Puts a value under a (dotted) name, building embedded documents and arrays. */
    private void put(Document document, String name, Object value) {
        // With keepDottedNames, or no dot, the name is a plain key.
        if (options.keepDottedNames || name.indexOf('.') < 0) {
            document.put(name, value);
            return;
        }
        String[] parts = name.split("\\.");
        Object container = document;
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            String part = parts[i];
            // A numeric part that follows makes an array here instead of a document, unless
            // keepNumberedNames is set; a.0.b with 5 gives {a: [{b: 5}]}.
            boolean nextIsIndex = !last && !options.keepNumberedNames && parts[i + 1].matches("\\d+");
            if (container instanceof Document d) {
                if (last) {
                    d.put(part, value);
                } else {
                    Object child = d.get(part);
                    // Existing containers are reused, so columns a.x and a.y fill one embedded
                    // document; a scalar in the way is replaced.
                    if (!(child instanceof Document) && !(child instanceof List)) {
                        child = nextIsIndex ? new ArrayList<>() : new Document();
                        d.put(part, child);
                    }
                    container = child;
                }
            } else if (container instanceof List<?> list) {
                List<Object> l = (List<Object>) list;
                // Inside an array the part must be numeric; otherwise parseInt throws
                // NumberFormatException.
                int index = Integer.parseInt(part);
                // Pads with nulls up to the index: a.2 on an empty array gives [null, null,
                // value].
                while (l.size() <= index) {
                    l.add(null);
                }
                if (last) {
                    l.set(index, value);
                } else {
                    Object child = l.get(index);
                    if (!(child instanceof Document) && !(child instanceof List)) {
                        child = nextIsIndex ? new ArrayList<>() : new Document();
                        l.set(index, child);
                    }
                    container = child;
                }
            }
        }
    }
}
