package t3.utils.sqlexport.model;

import java.util.EnumMap;
import java.util.Map;

import t3.utils.document.FieldType;
import t3.utils.sqlexport.types.SqlType;

/**
 * The mapped type of a field: one shared instance per document-tree type, so types compare by
 * identity.
 */
public final class MongoType implements SqlType {

	/**
	 * EnumMap is not thread-safe, so it is only read and changed inside the synchronized of.
	 */
	private static final Map<FieldType, MongoType> INSTANCES = new EnumMap<>(FieldType.class);

	private final FieldType fieldType;

	private MongoType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	/** The shared instance for a field type. */
	public static synchronized MongoType of(FieldType fieldType) {
		// The first call for a field type creates its instance; every later call returns that same
		// one.
		return INSTANCES.computeIfAbsent(fieldType, MongoType::new);
	}

	@Override
	public FieldType getFieldType() {
		return fieldType;
	}

	@Override
	public String toString() {
		return fieldType.getDescription();
	}
}
