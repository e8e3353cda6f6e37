package app.utils.hex;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bson.BsonBinarySubType;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import com.mongodb.DBRef;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;

/**
 * Converts between BSON documents (org.bson.Document and the Java values the driver decodes) and
 * document trees.
 *
 * <p>In a tree, objects are MessageNodes (the whole document a DocumentAttribute), arrays are
 * DocumentElements, and every other value is a leaf holding the driver's value, with these
 * exceptions: a regular expression is held as a java.util.regex.Pattern, a standard UUID (binary
 * subtype 4) as a java.util.UUID, undefined as null with type UNDEFINED, and a {$ref, $id} document
 * as a DBRef. Converting back gives the same BSON.
 */
public class JsonDocumentReader {

	/**
	 * Parallel arrays: index i pairs an option letter with a Pattern flag, and regexOptions writes
	 * letters in this order, so CASE_INSENSITIVE|MULTILINE gives "im".
	 */
	private static final String[] REGEX_FLAGS = { "i", "m", "s", "x", "u" };
	private static final int[] PATTERN_FLAGS = { Pattern.CASE_INSENSITIVE, Pattern.MULTILINE, Pattern.DOTALL,
			Pattern.COMMENTS, Pattern.UNICODE_CASE };

	private JsonDocumentReader() {
	}

	/**
	 * Parses shell or Extended JSON text into a document.
	 */
	public static Document parse(String json) {
		return Document.parse(json);
	}

	/**
	 * The tree of a document: a DocumentAttribute whose root entry is its _id.
	 */
	public static DocumentAttribute readDocument(Document document) {
		// The root has an empty name, and _id is named as its root entry.
		DocumentAttribute attribute = new DocumentAttribute("", "_id");
		for (Map.Entry<String, Object> entry : document.entrySet()) {
			attribute.addChild(toNode(entry.getKey(), entry.getValue()));
		}
		return attribute;
	}

	public static DocumentAttribute fromDocument(Document document) {
		return readDocument(document);
	}

	/**
	 * A copy of the document made through its tree, so that it holds the values the tree holds.
	 */
	public static Document convert(Document document) {
		// Values come back in the tree's form, e.g. a Float as a Double, an Instant as a Date, a
		// BigDecimal as a Decimal128.
		return toDocument(readDocument(document));
	}

	/**
	 * The node of one value: an object or array with its children, or a leaf.
	 */
	@SuppressWarnings("unchecked")
	public static DocumentNode toNode(String name, Object value) {
		if (value instanceof Map<?, ?> map) {
			// Checked before the plain object case, so a {$ref, $id} map becomes one DBREF leaf
			// instead of an object with two children.
			if (isDbRef(map)) {
				Object database = map.get("$db");
				// $db is optional; $ref is known to be a String by now, while $id may be any
				// value.
				return new DocumentNode(name, FieldType.DBREF,
						new DBRef(database == null ? null : database.toString(), map.get("$ref").toString(), map.get("$id")));
			}
			MessageNode message = new MessageNode(name);
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
				message.addChild(toNode(entry.getKey(), entry.getValue()));
			}
			return message;
		}
		// Arrays and lists both become DocumentElements whose children have empty names.
		if (value instanceof List<?> || value instanceof Object[]) {
			List<?> list = value instanceof Object[] array ? Arrays.asList(array) : (List<?>) value;
			DocumentElement element = new DocumentElement(name);
			for (Object item : list) {
				element.addElement(toNode("", item));
			}
			return element;
		}
		// Only subtype 4 with exactly 16 bytes becomes a UUID; other binaries stay Binary.
		// ByteBuffer reads big-endian, so the first eight bytes are the most significant half.
		if (value instanceof Binary binary && binary.getType() == BsonBinarySubType.UUID_STANDARD.getValue()
				&& binary.getData().length == 16) {
			ByteBuffer bytes = ByteBuffer.wrap(binary.getData());
			return new DocumentNode(name, FieldType.UUID, new UUID(bytes.getLong(), bytes.getLong()));
		}
		// Options outside i, m, s, x, u keep the value as a BsonRegularExpression; empty options
		// match too and give flags 0.
		if (value instanceof BsonRegularExpression regex && regex.getOptions().matches("[imsxu]*")) {
			try {
				return new DocumentNode(name, FieldType.REGEX, Pattern.compile(regex.getPattern(), patternFlags(regex.getOptions())));
			} catch (PatternSyntaxException e) {
				// Kept as it is when Java cannot compile the server's syntax.
				return new DocumentNode(name, FieldType.REGEX, regex);
			}
		}
		if (value instanceof BsonUndefined) {
			return new DocumentNode(name, FieldType.UNDEFINED, null);
		}
		// The tree holds none of these types: a Float widens to a Double, and a Short or Byte
		// becomes an Integer, e.g. (short) 7 gives 7.
		if (value instanceof Float || value instanceof Short || value instanceof Byte) {
			Number number = (Number) value;
			return value instanceof Float ? new DocumentNode(name, FieldType.NUMBER, number.doubleValue())
					: new DocumentNode(name, FieldType.NUMBER_INT, number.intValue());
		}
		if (value instanceof BigDecimal decimal) {
			return new DocumentNode(name, FieldType.NUMBER_DECIMAL, new Decimal128(decimal));
		}
		if (value instanceof Instant instant) {
			return new DocumentNode(name, FieldType.DATE, Date.from(instant));
		}
		return new DocumentNode(name, typeOf(value), value);
	}

	private static boolean isDbRef(Map<?, ?> map) {
		// Exactly $ref and $id, plus $db when present, and no other key; {$ref: "c", $id: 1, x: 2}
		// has size 3 without $db and stays an object.
		return map.containsKey("$ref") && map.containsKey("$id") && map.get("$ref") instanceof String
				&& map.size() == (map.containsKey("$db") ? 3 : 2);
	}

	/**
	 * The field type of a value the driver decodes.
	 */
	public static FieldType typeOf(Object value) {
		if (value == null) return FieldType.NULL;
		if (value instanceof String) return FieldType.STRING;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) return FieldType.NUMBER_INT;
		if (value instanceof Long) return FieldType.NUMBER_LONG;
		if (value instanceof Double || value instanceof Float) return FieldType.NUMBER;
		if (value instanceof Decimal128 || value instanceof BigDecimal) return FieldType.NUMBER_DECIMAL;
		if (value instanceof Boolean) return FieldType.BOOLEAN;
		if (value instanceof Date || value instanceof Instant) return FieldType.DATE;
		if (value instanceof BsonTimestamp) return FieldType.TIMESTAMP;
		if (value instanceof ObjectId) return FieldType.OBJECT_ID;
		if (value instanceof UUID) return FieldType.UUID;
		if (value instanceof Binary binary) {
			// Legacy subtype 3 takes the type the settings name; every other subtype is BINARY.
			return binary.getType() == BsonBinarySubType.UUID_LEGACY.getValue() ? t3.utils.settings.AiSettingsChecker.getInstance().getLegacyUuidType() : FieldType.BINARY;
		}
		if (value instanceof byte[]) return FieldType.BINARY;
		if (value instanceof Pattern || value instanceof BsonRegularExpression) return FieldType.REGEX;
		// Must come before the Code test, since CodeWithScope is a subclass of Code.
		if (value instanceof CodeWithScope) return FieldType.CODE_WITH_SCOPE;
		if (value instanceof Code) return FieldType.CODE;
		if (value instanceof Symbol) return FieldType.SYMBOL;
		if (value instanceof MinKey) return FieldType.MIN_KEY;
		if (value instanceof MaxKey) return FieldType.MAX_KEY;
		if (value instanceof BsonUndefined) return FieldType.UNDEFINED;
		if (value instanceof DBRef) return FieldType.DBREF;
		if (value instanceof Map) return FieldType.OBJECT;
		if (value instanceof List || value instanceof Object[]) return FieldType.ARRAY;
		// Values of any other class are typed UNKNOWN, not rejected.
		return FieldType.UNKNOWN;
	}

	/**
	 * The document an object node stands for, or the document a leaf holds.
	 */
	public static Document toDocument(DocumentNode node) {
		// An object node is built into a new Document; a leaf's Document is returned as it is
		// held.
		if (node instanceof MessageNode) {
			return (Document) readValue(node);
		}
		if (node != null && node.getValue() instanceof Document document) {
			return document;
		}
		// A null node also ends here, with "null" as the name in the message.
		throw new IllegalArgumentException("Not a document: " + (node == null ? null : node.getName()));
	}

	public static Document read(DocumentNode node) {
		return toDocument(node);
	}

	/**
	 * The BSON value a node stands for.
	 */
	public static Object readValue(DocumentNode node) {
		if (node instanceof MessageNode message) {
			Document document = new Document();
			for (DocumentNode child : message.getChildren()) {
				// Children keep their order; a repeated name overwrites the earlier value but
				// keeps its position.
				document.put(child.getName(), readValue(child));
			}
			return document;
		}
		if (node instanceof DocumentElement element) {
			List<Object> list = new ArrayList<>(element.getChildCount());
			for (DocumentNode child : element.getChildren()) {
				list.add(readValue(child));
			}
			return list;
		}
		Object value = node.getValue();
		// The node's type decides, not its value: UNDEFINED and NULL ignore whatever value is
		// stored.
		switch (node.getType()) {
			case UNDEFINED:
				return new BsonUndefined();
			case NULL:
				return null;
			case DBREF:
				if (value instanceof DBRef ref) {
					Document document = new Document("$ref", ref.getCollectionName()).append("$id", ref.getId());
					if (ref.getDatabaseName() != null) {
						document.append("$db", ref.getDatabaseName());
					}
					return document;
				}
				// A DBREF node holding anything other than a DBRef passes its value through
				// unchanged.
				return value;
			default:
				return toBsonValue(value);
		}
	}

	/**
	 * The value as the driver writes it: a Pattern as a BSON regular expression, a UUID as
	 * standard binary, a byte array as generic binary.
	 */
	public static Object toBsonValue(Object value) {
		if (value instanceof Pattern pattern) {
			// Pattern flags with no letter in PATTERN_FLAGS, such as LITERAL, are dropped.
			return new BsonRegularExpression(pattern.pattern(), regexOptions(pattern.flags()));
		}
		if (value instanceof UUID uuid) {
			// Written big-endian, the reverse of how toNode reads subtype 4.
			ByteBuffer bytes = ByteBuffer.allocate(16);
			bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
			return new Binary(BsonBinarySubType.UUID_STANDARD, bytes.array());
		}
		if (value instanceof byte[] data) {
			return new Binary(data);
		}
		// Lists are converted item by item; maps pass through unchanged.
		if (value instanceof List<?> list) {
			List<Object> converted = new ArrayList<>(list.size());
			for (Object item : list) {
				converted.add(toBsonValue(item));
			}
			return converted;
		}
		return value;
	}

	/**
	 * The option letters of a Java pattern's flags, in the order the server writes them.
	 */
	public static String regexOptions(int flags) {
		StringBuilder options = new StringBuilder();
		for (int i = 0; i < PATTERN_FLAGS.length; i++) {
			if ((flags & PATTERN_FLAGS[i]) != 0) {
				options.append(REGEX_FLAGS[i]);
			}
		}
		return options.toString();
	}

	private static int patternFlags(String options) {
		int flags = 0;
		for (int i = 0; i < REGEX_FLAGS.length; i++) {
			// A letter that appears twice sets its flag once.
			if (options.contains(REGEX_FLAGS[i])) {
				flags |= PATTERN_FLAGS[i];
			}
		}
		return flags;
	}
}
