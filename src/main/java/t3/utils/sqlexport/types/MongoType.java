package t3.utils.sqlexport.types;

import t3.utils.document.FieldType;

/**
 * The MongoDB type of a mapped field.
 */
public interface MongoType {

	/** The document-tree type this mapped type stands for. */
	FieldType getFieldType();

	/** Same as {@link #getFieldType()}. */
	default FieldType toFieldType() {
		// Always the same value as getFieldType.
		return getFieldType();
	}
}
