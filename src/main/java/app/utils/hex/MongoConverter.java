package app.utils.hex;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import app.utils.DocsOptions;
import t3.utils.conversion.ConversionException;
import t3.utils.document.DisplayTextSource;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.export.ExportJsonMode;
import t3.utils.mongo.json.DocumentJsonWriter;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * The converter between document tree nodes, BSON values and shell JSON that the views, the
 * paging and the exports use. Values are written as one line in the legacy shell form, so that
 * the text reads back through the shell parser.
 */
public class MongoConverter implements DocsOptions {

	/**
	 * Always UTC with milliseconds and a literal Z, e.g. epoch 0 gives 1970-01-01T00:00:00.000Z.
	 */
	private static final DateTimeFormatter DATE_TEXT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final DocumentJsonWriter oneLine = new DocumentJsonWriter(ExportJsonMode.JSON_MONGO_SHELL, false);
	private final Map<ExportJsonMode, DocumentJsonWriter> formats = new EnumMap<>(ExportJsonMode.class);

	@Override
	public Object visit(DocumentNode node) {
		return JsonDocumentReader.readValue(node);
	}

	@Override
	public String convert(DocumentNode node) {
		return oneLine.convert(node).text;
	}

	public String stringify(DocumentNode node) {
		return convert(node);
	}

	/**
	 * Strings and symbols as they are and dates as ISO-8601 text; every other value as its shell
	 * JSON.
	 */
	public String toText(DocumentNode node) {
		Object value = node.getValue();
		// Checked before the type, so any node holding a Date gives ISO text whatever its field
		// type.
		if (value instanceof Date date) {
			return DATE_TEXT.format(date.toInstant());
		}
		if (node.getType() == FieldType.STRING || node.getType() == FieldType.SYMBOL) {
			return value == null ? "" : value.toString();
		}
		return convert(node);
	}

	/**
	 * Objects and arrays show their summary ("{ 3 fields }"), strings their plain text, and other
	 * values their shell JSON; a node carrying a DisplayTextSource extension shows its text instead.
	 */
	@Override
	public String format(DocumentNode node) {
		// The extension wins over every other rule, containers included.
		var text = node.findExtension(DisplayTextSource.class);
		if (text.isPresent()) {
			return text.get().getText();
		}
		if (node instanceof ContainerNode) {
			return node.toString();
		}
		if (node.getType() == FieldType.STRING) {
			return node.getValue() == null ? "" : node.getValue().toString();
		}
		return convert(node);
	}

	@Override
	public String formatLabel(DocumentNode node) {
		return node.getName();
	}

	/**
	 * An ObjectId tells when it was created.
	 */
	@Override
	public String tooltip(Object value) {
		if (value instanceof ObjectId id) {
			// getTimestamp is in seconds, so an id with timestamp 0 shows "Created
			// 1970-01-01T00:00:00.000Z".
			return "Created " + DATE_TEXT.format(Instant.ofEpochSecond(id.getTimestamp()));
		}
		return value == null ? null : value.toString();
	}

	@Override
	public synchronized DocumentJsonWriter withFormat(ExportJsonMode mode) {
		return formats.computeIfAbsent(mode, DocumentJsonWriter::new);
	}

	/**
	 * Empty text, zero, false and empty containers; a new ObjectId, UUID and the current time for
	 * the types that identify or date something; null for null and undefined.
	 */
	@Override
	public Object defaultValue(FieldType type) {
		switch (type) {
			case STRING: return "";
			case NUMBER: return 0.0;
			case NUMBER_INT: return 0;
			case NUMBER_LONG: return 0L;
			case NUMBER_DECIMAL: return Decimal128.parse("0");
			case BOOLEAN: return Boolean.FALSE;
			case DATE: return new Date();
			// Seconds since the epoch with increment 1.
			case TIMESTAMP: return new BsonTimestamp((int) (System.currentTimeMillis() / 1000), 1);
			case OBJECT_ID: return new ObjectId();
			case BINARY: return new Binary(new byte[0]);
			case UUID: return UUID.randomUUID();
			case REGEX: return Pattern.compile("");
			case CODE: return new Code("");
			case SYMBOL: return new Symbol("");
			case MIN_KEY: return new MinKey();
			case MAX_KEY: return new MaxKey();
			// Every call returns a new container, so fields given a default never share one.
			case OBJECT: case DOCUMENT: return new Document();
			case ARRAY: return new ArrayList<>();
			default: return null;
		}
	}

	/**
	 * The writer of the default form, legacy mongo shell.
	 */
	public DocumentJsonWriter getFormatter() {
		return withFormat(ExportJsonMode.JSON_MONGO_SHELL);
	}

	/**
	 * One line of shell JSON for a plain value, such as a document id.
	 */
	public static String toJson(Object value) {
		return new MongoConverter().convert(JsonDocumentReader.toNode("", value));
	}

	/**
	 * Reads shell JSON text: a document gives its tree, any other value a node holding it.
	 *
	 * @param lenient also accept text that is not a document, such as a bare id value
	 */
	public static DocumentNode parseNode(String text, boolean lenient) throws ConversionException {
		String trimmed = text.trim();
		// Text starting with { is always parsed as a document; so is any text when not lenient.
		if (trimmed.startsWith("{") || !lenient) {
			return new ProjectionParser().parse(trimmed, false);
		}
		// Lenient text is wrapped in a field named v, e.g. "42" parses as { v : 42 } and the v
		// node is returned.
		DocumentAttribute wrapper = new ProjectionParser().parse("{ v : " + trimmed + " }", false);
		DocumentNode node = wrapper.getChild("v");
		if (node == null) {
			throw new ConversionException("No value in '" + text + "'", 0);
		}
		return node;
	}
}
