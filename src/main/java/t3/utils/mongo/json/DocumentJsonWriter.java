/*
 * Turns a DocumentNode tree into text in one ExportJsonMode, and records for each node, by
 * identity, where its text starts, where its value starts and where it ends. A run begins at
 * convert, which resets the shared state and calls write. write sends objects to DocumentWriter,
 * arrays to ArrayWriter and leaves to the ValueWriter registered for their FieldType. The nested
 * writers call back into write and appendToken, so depth, indentation and bracket bookkeeping are
 * shared across the whole tree. That state lives in fields, which is why convert is synchronized.
 */
package t3.utils.mongo.json;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import com.mongodb.DBRef;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import app.utils.BlobMode;
import app.utils.IncompatibleMessages;
import app.utils.OffsetMaps;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.utils.export.ExportJsonMode;
import t3.utils.mongo.json.template.ArrayFieldNameMode;
import t3.utils.mongo.json.template.IsoDateTemplate;
import t3.utils.mongo.json.template.SymbolTemplate;
import t3.utils.mongo.json.template.TimestampTemplate;
import t3.utils.mongo.json.template.UndefinedOrNullType;
import t3.utils.text.Escapers;

/**
 * Writes document trees as JSON text in one of the ExportJsonMode forms, and records where each
 * node ends up in the text. It dispatches every node to the writer of its type, lays out the
 * structural text of objects and arrays (one line, or one field per line with indents) and writes
 * field names in the quoting of the form.
 *
 * <p>The legacy shell form writes ObjectId("..."), ISODate("..."), NumberInt(1), NumberLong(1),
 * NumberDecimal("..."), BinData(0, "..."), UUID("..."), Timestamp(t, i) and /regex/flags, which
 * the shell parser reads back. mongosh writes its own constructors with single quotes and bare
 * names. The simple form writes plain numbers but keeps the other constructors. Pure JSON writes
 * only strings, numbers, booleans and null. The mongoexport forms write MongoDB Extended JSON, one
 * line per document.
 */
public class DocumentJsonWriter {

    /**
     * Binary values longer than this are cut when a BlobMode asks for it.
     */
    static final int BLOB_PREVIEW_BYTES = 1024;

    /**
     * Objects and arrays below the top with more children than this are written as their summary
     * when the BlobMode cuts off objects and arrays.
     */
    static final int CONTAINER_CUT_OFF = 1000;

    /**
     * Always UTC with three fraction digits and a literal Z; epoch 0 gives
     * "1970-01-01T00:00:00.000Z".
     */
    private static final DateTimeFormatter ISO_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * In mongosh mode a name matching this is written bare: "a_1" stays a_1, but "a-b" and "1a"
     * are quoted.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    private final ExportJsonMode mode;
    private final boolean multiline;
    private final String indentUnit;
    /**
     * Filled once by registerWriters. Several types may share one writer, and a later registration
     * for a type replaces an earlier one.
     */
    private final Map<FieldType, ValueWriter> writers = new EnumMap<>(FieldType.class);
    private final DocumentWriter documentWriter;
    private final ArrayWriter arrayWriter;

    // State of the conversion in progress.
    private BlobMode blobMode = BlobMode.NONE;
    /**
     * Offset where each node's text starts, label included. Identity keys keep equal but distinct
     * nodes apart.
     */
    private Map<Object, Integer> starts;
    /**
     * Offset where each node's text ends. An end set by markValueEnd while a value writer runs is
     * kept, because writeNode only uses putIfAbsent.
     */
    private Map<Object, Integer> ends;
    /**
     * Offset where each node's value starts, after any label.
     */
    private Map<Object, Integer> adjustments;
    /**
     * Count of open brackets; it drives indentation, and only nodes at depth above 0 may be cut
     * off.
     */
    private int depth;
    /**
     * Only the most recent opening bracket is tracked: its position, and the buffer length after
     * its layout.
     */
    private int lastOpenEnd = -1;
    private int lastOpenAt = -1;
    /**
     * Buffer and leaf of the value writer currently running, used by markValueStart and
     * markValueEnd; null outside a leaf.
     */
    private StringBuilder current;
    private DocumentNode currentLeaf;

    /**
     * The mongoexport forms write one document per line, all others one field per line.
     */
    public DocumentJsonWriter(ExportJsonMode mode) {
        // JSON_MONGOEXPORT and JSON_MONGOEXPORT_STRICT give one-line output; every other mode
        // gives multiline output.
        this(mode, !isExtended(mode));
    }

    public DocumentJsonWriter(ExportJsonMode mode, boolean multiline) {
        this.mode = mode;
        this.multiline = multiline;
        // mongosh indents by two spaces per level, all other modes by four.
        this.indentUnit = mode == ExportJsonMode.JSON_MONGOSH ? "  " : "    ";
        this.documentWriter = new DocumentWriter(this);
        // Elements of arrays are always written without their index names here.
        this.arrayWriter = new ArrayWriter(this, ArrayFieldNameMode.OMIT_ARRAY_FIELD_NAMES);
        // Registration reads mode, so it has to run after the fields above are set.
        registerWriters();
    }

    public ExportJsonMode getMode() {
        return mode;
    }

    public OffsetMaps convert(DocumentNode node) {
        return convert(node, BlobMode.NONE);
    }

    /**
     * Gives the same result as convert(node): no blob or container cutting.
     */
    public OffsetMaps format(DocumentNode node) {
        return convert(node, BlobMode.NONE);
    }

    /**
     * Writes a plain Java or BSON value, such as an ObjectId.
     */
    public OffsetMaps write(Object value) {
        // The value is wrapped in an unnamed node, so it goes through the normal dispatch and
        // offset recording.
        return convert(JsonDocumentReader.toNode("", value), BlobMode.NONE);
    }

    /**
     * Writes the node's value (a document without its label name) and returns the text with the
     * offsets of all nodes written.
     */
    public synchronized OffsetMaps convert(DocumentNode node, BlobMode blobMode) {
        // A null blob mode counts as NONE.
        this.blobMode = blobMode == null ? BlobMode.NONE : blobMode;
        // New maps each run, so offsets from an earlier conversion are not mixed into this result.
        this.starts = new IdentityHashMap<>();
        this.ends = new IdentityHashMap<>();
        this.adjustments = new IdentityHashMap<>();
        this.depth = 0;
        // -1 never equals a buffer length, so the empty-bracket check cannot match before a
        // bracket opens in this run.
        this.lastOpenEnd = -1;
        StringBuilder buf = new StringBuilder();
        // FIELD_VALUE_ONLY means the top node's own name is never written, only its value.
        write(node, buf, IncompatibleMessages.FIELD_VALUE_ONLY);
        OffsetMaps result = new OffsetMaps(buf.toString(), starts, ends, adjustments);
        // Cleared so that markValueStart and markValueEnd do nothing between conversions.
        this.current = null;
        this.currentLeaf = null;
        return result;
    }

    /**
     * Writes a node as a field in the given field mode, a String as a field name, and any other
     * object as a plain value.
     */
    public void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode) {
        // A String reaching this method is quoted as a field name, not as a string value. String
        // values go through writerFor instead.
        if (value instanceof DocumentNode node) {
            writeNode(node, buf, fieldMode);
        } else if (value instanceof String name) {
            buf.append(quoteName(name));
        } else {
            writeValue(value, buf);
        }
    }

    private void writeNode(DocumentNode node, StringBuilder buf, IncompatibleMessages fieldMode) {
        // The start is recorded before any label is written.
        starts.put(node, buf.length());
        // A container is cut only below the top, in the cutting blob mode and when it has over
        // 1000 children. A nested array of 1001 elements becomes the quoted text of its toString,
        // while one of 1000 is written in full.
        if (node instanceof ContainerNode container && depth > 0
                && blobMode == BlobMode.CUT_OFF_BINARY_BLOBS_OBJECTS_ARRAYS
                && container.getChildCount() > CONTAINER_CUT_OFF) {
            writeFieldName(node, buf, fieldMode);
            adjustments.put(node, buf.length());
            buf.append(quoteString(node.toString()));
        } else if (node instanceof MessageNode) {
            documentWriter.write(node, buf, fieldMode);
        } else if (node instanceof DocumentElement) {
            arrayWriter.write(node, buf, fieldMode);
        } else {
            writeFieldName(node, buf, fieldMode);
            adjustments.put(node, buf.length());
            // The outer leaf is saved and restored, so a value writer that writes nested nodes
            // gets its own leaf back for later marks.
            DocumentNode outer = currentLeaf;
            current = buf;
            currentLeaf = node;
            // The label is already written, so the value writer gets NONE.
            writerFor(node.getType(), node.getValue()).write(node.getValue(), buf, IncompatibleMessages.NONE);
            currentLeaf = outer;
        }
        // putIfAbsent keeps an end set earlier by markValueEnd.
        ends.putIfAbsent(node, buf.length());
    }

    private void writeFieldName(DocumentNode node, StringBuilder buf, IncompatibleMessages fieldMode) {
        // FIELD_WITH_FULL_PATHNAME writes the full path, NONE writes the name of a named node, and
        // FIELD_VALUE_ONLY writes nothing.
        if (fieldMode == IncompatibleMessages.FIELD_WITH_FULL_PATHNAME) {
            buf.append(quoteName(node.getPath()));
            appendToken(buf, " : ");
        } else if (fieldMode == IncompatibleMessages.NONE && !node.isUnnamed()) {
            buf.append(quoteName(node.getName()));
            appendToken(buf, " : ");
        }
    }

    /**
     * Writes a plain Java or BSON value, such as the id inside a DBRef.
     */
    private void writeValue(Object value, StringBuilder buf) {
        writerFor(JsonDocumentReader.typeOf(value), value).write(value, buf, IncompatibleMessages.NONE);
    }

    /**
     * Moves the recorded value start of the running leaf to the current buffer end. It has no
     * effect outside a leaf.
     */
    void markValueStart() {
        if (currentLeaf != null) {
            adjustments.put(currentLeaf, current.length());
        }
    }

    /**
     * Sets the running leaf's end to the current buffer end; writeNode's putIfAbsent then keeps
     * it.
     */
    void markValueEnd() {
        if (currentLeaf != null) {
            ends.put(currentLeaf, current.length());
        }
    }

    /**
     * Lays out the structural text of the nested writers.
     */
    void appendToken(StringBuilder buf, String token) {
        // The mongoexport forms add no spaces when written on one line.
        boolean compact = isExtended(mode);
        switch (token) {
            // Multiline at depth 0: "{ " writes "{", raises depth to 1, then a newline and four
            // spaces. lastOpenEnd is taken after that layout.
            case "{ ", "[ " -> {
                lastOpenAt = buf.length();
                buf.append(token.charAt(0));
                depth++;
                if (multiline) {
                    newLine(buf);
                } else if (!compact) {
                    buf.append(' ');
                }
                lastOpenEnd = buf.length();
            }
            case ", " -> {
                buf.append(',');
                if (multiline) {
                    newLine(buf);
                } else if (!compact) {
                    buf.append(' ');
                }
            }
            // depth drops first, so the closing bracket is indented at the outer level.
            case " }", " ]" -> {
                depth--;
                // In multiline, "{ " followed at once by " }" finds the length still at
                // lastOpenEnd. The text is cut back to "{" and becomes "{ }".
                if (multiline && buf.length() == lastOpenEnd) {
                    // Nothing was written since the opening bracket: an empty object or array.
                    buf.setLength(lastOpenAt + 1);
                    buf.append(' ');
                } else if (multiline) {
                    newLine(buf);
                } else if (!compact) {
                    buf.append(' ');
                }
                buf.append(token.charAt(1));
            }
            // A field a with value 1 gives "a" : 1 in the shell and simple forms, a: 1 in mongosh
            // and "a": 1 in pure JSON. Other modes write "a":1.
            case " : " -> buf.append(switch (mode) {
                case JSON_MONGO_SHELL, JSON_SIMPLE_MULTILINE -> " : ";
                case JSON_MONGOSH, JSON_PURE_MULTILINE -> ": ";
                default -> ":";
            });
            default -> buf.append(token);
        }
    }

    private void newLine(StringBuilder buf) {
        buf.append('\n');
        for (int i = 0; i < depth; i++) {
            buf.append(indentUnit);
        }
    }

    /**
     * mongosh single-quotes only non-identifier names. All other modes double-quote every name
     * with JSON escaping.
     */
    private String quoteName(String name) {
        if (mode == ExportJsonMode.JSON_MONGOSH) {
            return IDENTIFIER.matcher(name).matches() ? name : "'" + Escapers.JAVASCRIPT.escape(name) + "'";
        }
        return quoteString(name);
    }

    private String quoteString(String text) {
        if (mode == ExportJsonMode.JSON_MONGOSH) {
            return "'" + Escapers.JAVASCRIPT.escape(text) + "'";
        }
        return "\"" + Escapers.JSON_ESCAPER.escape(text) + "\"";
    }

    private ValueWriter writerFor(FieldType type, Object value) {
        // A null value uses the NULL writer, except for UNDEFINED, which keeps its own form.
        if (value == null && type != FieldType.UNDEFINED) {
            return writers.get(FieldType.NULL);
        }
        ValueWriter writer = writers.get(type);
        // A value whose type has no writer of its own, such as a schema placeholder, is written
        // by the writer of its Java type.
        return writer != null ? writer : writers.get(JsonDocumentReader.typeOf(value));
    }

    /**
     * Gives each ValueWriter a reference back to this writer through its layout field.
     */
    private void register(ValueWriter writer, FieldType... types) {
        writer.layout = this;
        for (FieldType type : types) {
            writers.put(type, writer);
        }
    }

    private static boolean isExtended(ExportJsonMode mode) {
        return mode == ExportJsonMode.JSON_MONGOEXPORT || mode == ExportJsonMode.JSON_MONGOEXPORT_STRICT;
    }

    private void registerWriters() {
        register(ValueWriter.of(v -> quoteString(v.toString())), FieldType.STRING);
        register(ValueWriter.of(v -> "null"), FieldType.NULL);
        register(ValueWriter.of(String::valueOf), FieldType.BOOLEAN, FieldType.TRUE, FieldType.FALSE);
        // The strict mongoexport form uses the driver's EXTENDED output, the other uses RELAXED.
        // Every type still without a writer, which is all but the string, null and boolean types,
        // gets the driver writer.
        if (isExtended(mode)) {
            JsonWriterSettings settings = JsonWriterSettings.builder()
                    .outputMode(mode == ExportJsonMode.JSON_MONGOEXPORT_STRICT ? JsonMode.EXTENDED : JsonMode.RELAXED)
                    .build();
            ValueWriter extended = ValueWriter.of(v -> extendedJson(v, settings));
            for (FieldType type : FieldType.values()) {
                if (!writers.containsKey(type)) {
                    register(extended, type);
                }
            }
            // Replaces the driver writer just set for UNDEFINED, so any undefined value is written
            // from a BsonUndefined whatever it holds.
            register(ValueWriter.of(v -> extendedJson(new BsonUndefined(), settings)), FieldType.UNDEFINED);
            return;
        }
        // At most one of these is true. JSON_SIMPLE_MULTILINE leaves all three false.
        boolean shell = mode == ExportJsonMode.JSON_MONGO_SHELL;
        boolean mongosh = mode == ExportJsonMode.JSON_MONGOSH;
        boolean pure = mode == ExportJsonMode.JSON_PURE_MULTILINE;
        // Quote used around constructor arguments.
        String q = mongosh ? "'" : "\"";

        register(ValueWriter.of(v -> formatDouble(v, pure)), FieldType.NUMBER, FieldType.NAN,
                FieldType.INFINITY, FieldType.PLUS_INFINITY, FieldType.MINUS_INFINITY);
        // 5 becomes NumberInt(5) in the shell form and 5 in every other form.
        register(ValueWriter.of(v -> shell ? "NumberInt(" + v + ")" : v.toString()), FieldType.NUMBER_INT);
        // mongosh writes Long('5'); the simple and pure forms write a bare 5.
        register(shell ? new NumberLongWriter()
                : ValueWriter.of(v -> mongosh ? "Long('" + v + "')" : v.toString()), FieldType.NUMBER_LONG);
        // 1.5 becomes NumberDecimal("1.5") in the shell form and Decimal128('1.5') in mongosh. q
        // supplies the closing quote.
        register(ValueWriter.of(v -> pure ? decimalNumber(v)
                : (mongosh ? "Decimal128('" : "NumberDecimal(\"") + v + q + ")"), FieldType.NUMBER_DECIMAL);
        // Pure JSON writes just the quoted hex string.
        register(ValueWriter.of(v -> pure ? quoteString(((ObjectId) v).toHexString())
                : "ObjectId(" + q + ((ObjectId) v).toHexString() + q + ")"), FieldType.OBJECT_ID);

        IsoDateTemplate isoDate = mongosh ? IsoDateTemplate.create("ISODate('", "')") : IsoDateTemplate.createIsoDate();
        register(ValueWriter.of(v -> formatDate(v, pure, isoDate)), FieldType.DATE, FieldType.ISODATE);

        // Pure JSON uses a date-time template; mongosh and the other modes use their own timestamp
        // templates.
        TimestampTemplate timestamp = pure ? TimestampTemplate.createDateTime()
                : mongosh ? TimestampTemplate.createTimestampObject() : TimestampTemplate.createTimestamp();
        register(ValueWriter.of(v -> formatTimestamp((BsonTimestamp) v, timestamp, mongosh)), FieldType.TIMESTAMP);

        register(ValueWriter.of(v -> formatBinary(v, pure, mongosh)), FieldType.BINARY, FieldType.HEXADECIMAL,
                FieldType.UUID, FieldType.LUUID, FieldType.CSUUID, FieldType.JUUID, FieldType.PYUUID);
        register(ValueWriter.of(v -> regex(v, pure)), FieldType.REGEX);
        register(ValueWriter.of(v -> formatCode(v, pure, mongosh)), FieldType.CODE, FieldType.CODE_WITH_SCOPE,
                FieldType.CODEWSCOPE, FieldType.FUNCTION);
        register(new SymbolWriter(pure ? SymbolTemplate.createQuoted()
                : mongosh ? SymbolTemplate.create("Symbol('", "')") : SymbolTemplate.createQuotedSymbol()),
                FieldType.SYMBOL);
        // Pure JSON writes undefined as its null representation.
        register(ValueWriter.of(v -> (pure ? UndefinedOrNullType.NULL : UndefinedOrNullType.UNDEFINED).getRepresentation()),
                FieldType.UNDEFINED);
        register(ValueWriter.of(v -> pure ? "{ \"$minKey\": 1 }" : mongosh ? "MinKey()" : "MinKey"),
                FieldType.MIN_KEY, FieldType.MIN_KEY_BRACE);
        register(ValueWriter.of(v -> pure ? "{ \"$maxKey\": 1 }" : mongosh ? "MaxKey()" : "MaxKey"),
                FieldType.MAX_KEY, FieldType.MAX_KEY_BRACE);
        // A DBRef becomes a nested object with $ref, $id and $db only when a database name is set.
        register(new NestedValueWriter(this) {
            @Override
            public void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode) {
                DBRef ref = (DBRef) value;
                append(buf, "{ ");
                parent.write("$ref", buf, fieldMode);
                append(buf, " : ");
                append(buf, quoteString(ref.getCollectionName()));
                append(buf, ", ");
                parent.write("$id", buf, fieldMode);
                append(buf, " : ");
                // A String id is quoted directly, because parent.write would treat a String as a
                // field name. Other ids go through writeValue.
                if (ref.getId() instanceof String id) {
                    append(buf, quoteString(id));
                } else {
                    parent.write(ref.getId(), buf, fieldMode);
                }
                if (ref.getDatabaseName() != null) {
                    append(buf, ", ");
                    parent.write("$db", buf, fieldMode);
                    append(buf, " : ");
                    append(buf, quoteString(ref.getDatabaseName()));
                }
                append(buf, " }");
            }
        }, FieldType.DBREF);
    }

    private String formatDouble(Object value, boolean pure) {
        // Pure JSON has no NaN or Infinity literals, so there they become quoted strings.
        double d = ((Number) value).doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            String text = Double.isNaN(d) ? "NaN" : d > 0 ? "Infinity" : "-Infinity";
            return pure ? quoteString(text) : text;
        }
        // Whole numbers keep a ".0", so that they read back as doubles and not as integers.
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return (long) d + ".0";
        }
        return Double.toString(d);
    }

    private String decimalNumber(Object value) {
        Decimal128 decimal = (Decimal128) value;
        // Decimal NaN and Infinity are quoted; every other decimal is written bare.
        return decimal.isNaN() || decimal.isInfinite() ? quoteString(decimal.toString()) : decimal.toString();
    }

    private String formatDate(Object value, boolean pure, IsoDateTemplate template) {
        long millis = value instanceof Date date ? date.getTime() : ((Instant) value).toEpochMilli();
        Instant instant = Instant.ofEpochMilli(millis);
        // The year is taken in UTC, the same zone ISO_MILLIS uses.
        int year = instant.atZone(ZoneOffset.UTC).getYear();
        String iso = ISO_MILLIS.format(instant);
        if (pure) {
            return quoteString(iso);
        }
        // ISODate only reads four-digit years.
        if (year < 0 || year > 9999) {
            return "new Date(" + millis + ")";
        }
        return template.getPrefix() + iso + template.getSuffix();
    }

    private String formatTimestamp(BsonTimestamp value, TimestampTemplate template, boolean mongosh) {
        String text;
        // Time 10 and inc 3 give "10, i: 3" in mongosh and "10, 3" otherwise. A transforming
        // template writes the seconds as an ISO date and drops inc.
        if (template.shouldTransform()) {
            text = ISO_MILLIS.format(Instant.ofEpochSecond(value.getTime()));
        } else if (mongosh) {
            text = value.getTime() + ", i: " + value.getInc();
        } else {
            text = value.getTime() + ", " + value.getInc();
        }
        return template.getPrefix() + text + template.getSuffix();
    }

    private String formatBinary(Object value, boolean pure, boolean mongosh) {
        if (value instanceof UUID uuid) {
            return pure ? quoteString(uuid.toString()) : mongosh ? "UUID('" + uuid + "')" : "UUID(\"" + uuid + "\")";
        }
        // A raw byte array counts as subtype 0.
        byte subtype;
        byte[] data;
        if (value instanceof Binary binary) {
            subtype = binary.getType();
            data = binary.getData();
        } else {
            subtype = 0;
            data = (byte[]) value;
        }
        String base64;
        // With any blob mode but NONE, 2000 bytes give the Base64 of the first 1024 bytes plus
        // "...". Exactly 1024 bytes are kept whole.
        if (blobMode != BlobMode.NONE && data.length > BLOB_PREVIEW_BYTES) {
            byte[] preview = new byte[BLOB_PREVIEW_BYTES];
            System.arraycopy(data, 0, preview, 0, BLOB_PREVIEW_BYTES);
            base64 = Base64.getEncoder().encodeToString(preview) + "...";
        } else {
            base64 = Base64.getEncoder().encodeToString(data);
        }
        if (pure) {
            return quoteString(base64);
        }
        if (mongosh) {
            return "Binary.createFromBase64('" + base64 + "', " + subtype + ")";
        }
        return "BinData(" + subtype + ", \"" + base64 + "\")";
    }

    private String regex(Object value, boolean pure) {
        String pattern;
        String options;
        if (value instanceof Pattern p) {
            pattern = p.pattern();
            options = JsonDocumentReader.regexOptions(p.flags());
        } else {
            org.bson.BsonRegularExpression r = (org.bson.BsonRegularExpression) value;
            pattern = r.getPattern();
            options = r.getOptions();
        }
        // A slash that is not escaped would end the /.../ literal, and escaping it would change the
        // pattern text, so such a pattern is written in its $regex form.
        if (pure) {
            return quoteString("/" + pattern + "/" + options);
        }
        // escaped flips on each backslash. In a\/b the slash is escaped and /a\/b/ is written. In
        // a\\/b the two backslashes cancel, so the slash ends the scan with the $regex form.
        boolean escaped = false;
        for (char c : pattern.toCharArray()) {
            if (c == '/' && !escaped) {
                return "{ " + quoteName("$regex") + (mode == ExportJsonMode.JSON_MONGOSH ? ": " : " : ")
                        + quoteString(pattern) + ", " + quoteName("$options")
                        + (mode == ExportJsonMode.JSON_MONGOSH ? ": " : " : ") + quoteString(options) + " }";
            }
            escaped = c == '\\' && !escaped;
        }
        return "/" + pattern + "/" + options;
    }

    private String formatCode(Object value, boolean pure, boolean mongosh) {
        Code code = (Code) value;
        if (pure) {
            return quoteString(code.getCode());
        }
        // mongosh writes Code('...') with any scope in the driver's default JSON. The other
        // non-pure forms write $code and $scope, with the scope in shell JSON.
        if (mongosh) {
            return "Code(" + quoteString(code.getCode())
                    + (code instanceof CodeWithScope scoped ? ", " + scoped.getScope().toJson() : "") + ")";
        }
        String text = "{ \"$code\" : " + quoteString(code.getCode());
        if (code instanceof CodeWithScope scoped) {
            text += ", \"$scope\" : " + scoped.getScope()
                    .toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build());
        }
        return text + " }";
    }

    /**
     * The Extended JSON of a single value, as the driver writes it.
     */
    private static String extendedJson(Object value, JsonWriterSettings settings) {
        // The value is written inside {"v": ...}, and the text between the first colon and the
        // final brace is kept. {"v": {"$numberLong": "5"}} gives {"$numberLong": "5"}.
        String json = new Document("v", JsonDocumentReader.readValue(JsonDocumentReader.toNode("", value))).toJson(settings);
        int colon = json.indexOf(':');
        return json.substring(colon + 1, json.length() - 1).trim();
    }
}
