package t3.utils.mongo.json.parse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.util.Pair;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonSerializationException;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodecProvider;
import org.bson.codecs.ValueCodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.json.JsonParseException;
import org.bson.json.JsonReader;

import app.utils.hex.JsonDocumentReader;
import t3.utils.conversion.ConversionException;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;

/**
 * Reads a document written in mongo shell syntax into a document tree: unquoted and single-quoted
 * names, shell constructors such as ObjectId("..."), ISODate("..."), NumberLong(1), BinData(0, "..."),
 * UUID("..."), Timestamp(1, 2), /regex/flags, MinKey, undefined, Extended JSON ($oid, $date, ...),
 * and // or block comments. Hashtags such as #today stand for values filled in later; they are
 * read as the string "#today" and listed in the parse info.
 */
public class ProjectionParser {

    private static final Pattern POSITION = Pattern.compile("Position: (\\d+)");
    private static final Pattern HASHTAG = Pattern.compile("#[A-Za-z_][A-Za-z0-9_]*");

    private static final CodecRegistry REGISTRY = CodecRegistries.fromProviders(new ValueCodecProvider(),
            new BsonValueCodecProvider(), new DocumentCodecProvider());
    private static final BsonTypeClassMap TYPES = new BsonTypeClassMap();

    private Set<String> parseInfo = Collections.emptySet();

    /**
     * The hashtags met by the last parse, in text order.
     */
    public Set<String> getParseInfo() {
        return parseInfo;
    }

    /**
     * @param lenient accept blank text as an empty document, and a list of fields without the
     *                enclosing braces
     */
    public DocumentAttribute parse(String text, boolean lenient) throws ConversionException {
        return parse(text, lenient, true, false);
    }

    /**
     * Returns the hashtags met together with the document, so that a caller writing the document
     * out again can restore them.
     */
    public Pair<Set<String>, DocumentAttribute> parse(String text, boolean lenient, boolean uniqueKeys)
            throws ConversionException {
        DocumentAttribute document = parse(text, lenient, true, uniqueKeys);
        return new Pair<>(parseInfo, document);
    }

    /**
     * @param hashtags   read hashtags as placeholders; otherwise a hashtag is a syntax error
     * @param uniqueKeys reject an object that names the same field twice, instead of keeping the
     *                   last value
     */
    public DocumentAttribute parse(String text, boolean lenient, boolean hashtags, boolean uniqueKeys)
            throws ConversionException {
        String source = text == null ? "" : text;
        if (lenient && source.isBlank()) {
            parseInfo = Collections.emptySet();
            return new DocumentAttribute("", "_id");
        }
        int shift = 0;
        if (lenient && !source.stripLeading().startsWith("{")) {
            source = "{" + source + "\n}";
            shift = 1;
        }
        Scan scan = scan(source, hashtags);
        if (skipSeparators(source, scan.end) < source.length()) {
            throw ConversionException.at("Unexpected text after the document", text, scan.end - shift);
        }
        DocumentAttribute document = read(scan, text == null ? "" : text, -shift, uniqueKeys);
        parseInfo = scan.hashtags;
        return document;
    }

    /**
     * Reads the document that starts at the given offset of a text holding several documents,
     * separated by white space, commas or comments. The first of the pair is the offset of what
     * follows the document and its separators (the text length after the last document); error
     * positions count from the start of the text.
     */
    public Pair<Integer, DocumentAttribute> parse(String text, int position, boolean hashtags)
            throws ConversionException {
        int start = skipSeparators(text, position);
        Scan scan = scan(text.substring(start), hashtags);
        if (!scan.complete) {
            throw ConversionException.at("The document is not complete", text, text.length());
        }
        DocumentAttribute document = read(scan, text, start, false);
        parseInfo = scan.hashtags;
        return new Pair<>(skipSeparators(text, start + scan.end), document);
    }

    /**
     * Skips white space, commas and comments between documents.
     */
    private static int skipSeparators(String text, int position) {
        int i = position;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
            } else if (text.startsWith("//", i)) {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end + 1;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * Whether the text holds an array (of documents) rather than one document.
     */
    public boolean isArray(String text) {
        return text != null && text.stripLeading().startsWith("[");
    }

    /**
     * Reads an array of documents. Elements that are no documents give null entries.
     */
    public List<DocumentAttribute> parseAll(String text, boolean hashtags) throws ConversionException {
        Scan scan = scan("{ a : " + text + " }", hashtags);
        DocumentAttribute wrapper = read(scan, text, -6, false);
        List<DocumentAttribute> documents = new ArrayList<>();
        DocumentNode array = wrapper.getChild("a");
        if (!(array instanceof DocumentElement)) {
            throw ConversionException.at("An array of documents was expected", text, 0);
        }
        for (DocumentNode element : array.getChildren()) {
            if (element instanceof MessageNode message) {
                DocumentAttribute document = new DocumentAttribute("", "_id");
                for (DocumentNode child : new ArrayList<>(message.getChildren())) {
                    document.addChild(child);
                }
                documents.add(document);
            } else {
                documents.add(null);
            }
        }
        parseInfo = scan.hashtags;
        return documents;
    }

    /**
     * @param offset where the scanned text starts in the caller's text, for error positions
     */
    private DocumentAttribute read(Scan scan, String callerText, int offset, boolean uniqueKeys)
            throws ConversionException {
        CountingReader counter = new CountingReader(scan.text);
        try (JsonReader reader = new JsonReader(counter)) {
            DocumentAttribute document = new DocumentAttribute("", "_id");
            if (reader.readBsonType() != BsonType.DOCUMENT) {
                throw new JsonParseException("A document must start with '{'");
            }
            readObject(reader, document, uniqueKeys);
            return document;
        } catch (JsonParseException | BsonInvalidOperationException | BsonSerializationException
                 | IllegalArgumentException e) {
            Matcher m = POSITION.matcher(String.valueOf(e.getMessage()));
            int position = m.find() ? Integer.parseInt(m.group(1)) : Math.max(counter.count - 1, 0);
            int original = Math.max(scan.toSource(position) + offset, 0);
            throw ConversionException.at(e.getMessage(), callerText, original);
        }
    }

    private void readObject(JsonReader reader, ContainerNode parent, boolean uniqueKeys) {
        reader.readStartDocument();
        Set<String> names = new HashSet<>();
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            String name = reader.readName();
            if (!names.add(name)) {
                if (uniqueKeys) {
                    throw new JsonParseException("Duplicate field name '" + name + "'");
                }
                ((MessageNode) parent).removeChildByName(name);
            }
            parent.appendChild(readValue(reader, name, uniqueKeys));
        }
        reader.readEndDocument();
    }

    private DocumentNode readValue(JsonReader reader, String name, boolean uniqueKeys) {
        BsonType type = reader.getCurrentBsonType();
        switch (type) {
            case DOCUMENT: {
                MessageNode message = new MessageNode(name);
                readObject(reader, message, uniqueKeys);
                // An Extended JSON or DBRef document becomes the value it stands for.
                return isSpecial(message) ? JsonDocumentReader.toNode(name, JsonDocumentReader.readValue(message)) : message;
            }
            case ARRAY: {
                DocumentElement array = new DocumentElement(name);
                reader.readStartArray();
                while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
                    array.addElement(readValue(reader, "", uniqueKeys));
                }
                reader.readEndArray();
                return array;
            }
            case NULL:
                reader.readNull();
                return JsonDocumentReader.toNode(name, null);
            case UNDEFINED:
                reader.readUndefined();
                return JsonDocumentReader.toNode(name, new BsonUndefined());
            default:
                Object value = REGISTRY.get(TYPES.get(type)).decode(reader, DecoderContext.builder().build());
                return JsonDocumentReader.toNode(name, value);
        }
    }

    private static boolean isSpecial(MessageNode message) {
        return message.hasChild("$ref") && message.hasChild("$id");
    }

    /**
     * Finds the end of the first document, blanks out comments (keeping offsets) and quotes
     * hashtags.
     */
    private static Scan scan(String text, boolean hashtags) throws ConversionException {
        StringBuilder out = new StringBuilder(text.length());
        Scan scan = new Scan();
        int depth = 0;
        boolean started = false;
        char lastSignificant = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                int end = skipQuoted(text, i, c);
                out.append(text, i, end);
                i = end;
                lastSignificant = c;
                continue;
            }
            if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
                int end = text.indexOf('\n', i);
                end = end < 0 ? text.length() : end;
                out.append(" ".repeat(end - i));
                i = end;
                continue;
            }
            if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? text.length() : end + 2;
                for (int k = i; k < end; k++) {
                    out.append(text.charAt(k) == '\n' ? '\n' : ' ');
                }
                i = end;
                continue;
            }
            if (c == '/' && (lastSignificant == ':' || lastSignificant == '[' || lastSignificant == ','
                    || lastSignificant == '(')) {
                int end = skipQuoted(text, i, '/');
                while (end < text.length() && Character.isLetter(text.charAt(end))) {
                    end++;
                }
                out.append(text, i, end);
                i = end;
                lastSignificant = '/';
                continue;
            }
            if (c == '#') {
                Matcher m = HASHTAG.matcher(text).region(i, text.length());
                if (!hashtags || !m.lookingAt()) {
                    throw ConversionException.at("Unexpected character '#'", text, i);
                }
                scan.hashtags.add(m.group());
                scan.shifts.add(new int[] { out.length(), 1 });
                out.append('"').append(m.group()).append('"');
                scan.shifts.add(new int[] { out.length(), 1 });
                i = m.end();
                lastSignificant = '"';
                continue;
            }
            if (c == '{' || c == '[') {
                depth++;
                started = true;
            } else if (c == '}' || c == ']') {
                depth--;
            }
            out.append(c);
            i++;
            if (!Character.isWhitespace(c)) {
                lastSignificant = c;
            }
            if (started && depth == 0) {
                scan.complete = true;
                break;
            }
        }
        scan.text = out.toString();
        scan.end = i;
        return scan;
    }

    private static int skipQuoted(String text, int start, char quote) {
        int i = start + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            i++;
            if (c == quote) {
                break;
            }
        }
        return Math.min(i, text.length());
    }

    private static final class Scan {
        String text;
        int end;
        boolean complete;
        final Set<String> hashtags = new LinkedHashSet<>();
        /**
         * Offsets in the scanned text after which one character more was written than read.
         */
        final List<int[]> shifts = new ArrayList<>();

        int toSource(int position) {
            int source = position;
            for (int[] shift : shifts) {
                if (shift[0] < position) {
                    source -= shift[1];
                }
            }
            return source;
        }
    }

    /**
     * Counts the characters the JSON reader took, to place errors the reader reports without a
     * position.
     */
    private static final class CountingReader extends StringReader {
        int count;

        CountingReader(String text) {
            super(text);
        }

        @Override
        public int read() throws java.io.IOException {
            int c = super.read();
            if (c >= 0) {
                count++;
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws java.io.IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }
}
