package t3.eldanex.gui.model2.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import t3.eldanex.gui.model2.CollectionOnConnection;
import t3.eldanex.gui.model2.transform.Transformation;
import t3.utils.docsview.edit.TypeConverter;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

/**
 * One field of a target document: the value at a path of the source document (or, for a new
 * blank field, the starting value of its type), converted to the target type unless that is
 * UNKNOWN ("no change"). A source value that cannot be converted is written as null and logged.
 */
public class FieldChange extends Transformation {
	public static final String TYPE = "fieldChange";

	/**
	 * One converter shared by every FieldChange and built once, when the class loads.
	 */
	private static final TypeConverter converter = new TypeConverter(new MongoConverter());

	private final String fieldName;
	/** Dotted path in the source document; null for a new blank field, "" for the source itself. */
	private final String sourcePath;
	private FieldType targetType;
	private final boolean readOnly;

	public FieldChange(CollectionOnConnection target, String fieldName, String sourcePath, FieldType targetType, boolean readOnly) {
		super(target);
		this.fieldName = fieldName;
		this.sourcePath = sourcePath;
		this.targetType = targetType;
		this.readOnly = readOnly;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	/** UNKNOWN keeps the source value's type. */
	public FieldType getTargetType() {
		return targetType;
	}

	public void setTargetType(FieldType targetType) {
		this.targetType = targetType;
	}

	/** A field whose type cannot be changed (the copied _id). */
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public Result apply(DocumentAttribute document, DocumentAttribute source, Consumer<String> log) {
		// The document is filled in place and returned as the only output for this field's target.
		write(document, source, log);
		return Result.of(target, List.of(document));
	}

	/** Adds the field to the document, read from the given source (document or array element). */
	public void write(DocumentAttribute document, DocumentNode source, Consumer<String> log) {
		Object value;
		FieldType type;
		// A new blank field starts with the default value of its target type, so the types already
		// match and no conversion follows.
		if (sourcePath == null) {
			value = converter.defaultFor(targetType);
			type = targetType;
		} else {
			// An empty path reads the source node itself, such as an array element written as one
			// field.
			DocumentNode node = sourcePath.isEmpty() ? source : source.resolvePathString(sourcePath);
			if (node == null) {
				// A field the source document does not have is left out.
				return;
			}
			value = JsonDocumentReader.readValue(node);
			type = node.getType();
		}
		// UNKNOWN keeps the value exactly as read. Otherwise the value is converted only when its
		// type differs from the target type.
		if (targetType != FieldType.UNKNOWN && type != targetType) {
			Object converted = converter.resolve(type, value, targetType);
			// A null source value that converts to null is not logged. Only a value lost in
			// conversion is reported.
			if (converted == null && value != null) {
				log.accept("Field '" + fieldName + "': cannot convert " + value + " to " + targetType.getDescription() + ", null written");
			}
			value = converted;
		}
		// Fields are appended, so the target document has them in the order write is called.
		document.addChild(JsonDocumentReader.toNode(fieldName, value));
	}

	@Override
	public Map toMap() {
		Map map = new HashMap();
		map.put("type", TYPE);
		map.put("target", target.toMap());
		map.put("fieldName", fieldName);
		map.put("sourcePath", sourcePath);
		// Stored by enum name and read back with FieldType.valueOf, so renaming a constant breaks
		// stored maps.
		map.put("targetType", targetType.name());
		map.put("readOnly", readOnly);
		return map;
	}

	public static FieldChange fromMap(Map map) {
		// A missing or unknown targetType makes valueOf throw. readOnly is true only when stored
		// as Boolean.TRUE.
		return new FieldChange(CollectionOnConnection.fromMap((Map) map.get("target")), (String) map.get("fieldName"),
				(String) map.get("sourcePath"), FieldType.valueOf((String) map.get("targetType")),
				Boolean.TRUE.equals(map.get("readOnly")));
	}

	@Override
	public String toString() {
		return fieldName;
	}
}
