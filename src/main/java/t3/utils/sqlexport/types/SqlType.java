package t3.utils.sqlexport.types;

/**
 * A column type of a field mapping; each constant is the one shared instance of its MongoDB type,
 * so types compare by identity.
 */
public interface SqlType extends MongoType {

	/**
	 * Each constant is the instance MongoType.of shares for its field type, so a type read from a
	 * node compares to it with ==.
	 */
	SqlType STRING = t3.utils.sqlexport.model.MongoType.of(t3.utils.document.FieldType.STRING);
	SqlType BOOLEAN = t3.utils.sqlexport.model.MongoType.of(t3.utils.document.FieldType.BOOLEAN);
	/**
	 * DOUBLE stands for the plain NUMBER field type.
	 */
	SqlType DOUBLE = t3.utils.sqlexport.model.MongoType.of(t3.utils.document.FieldType.NUMBER);
	SqlType INT32 = t3.utils.sqlexport.model.MongoType.of(t3.utils.document.FieldType.NUMBER_INT);
	SqlType INT64 = t3.utils.sqlexport.model.MongoType.of(t3.utils.document.FieldType.NUMBER_LONG);
	SqlType DECIMAL128 = t3.utils.sqlexport.model.MongoType.of(t3.utils.document.FieldType.NUMBER_DECIMAL);
	SqlType DATE = t3.utils.sqlexport.model.MongoType.of(t3.utils.document.FieldType.DATE);
}
