package t3.utils.sqlexport.model;

import t3.utils.document.FieldType;
import t3.utils.document.DocumentNode;

/**
 * Reads the mapped type of a document node.
 */
public final class MongoTypeFactory {

	private MongoTypeFactory() {
	}

	/**
	 * @param node the node whose type is read.
	 * @param nullAsString whether a null value maps to the string type.
	 * @param keepContainers whether objects and arrays keep their own type; otherwise they map to
	 *        the string type, as their text.
	 */
	public static MongoType create(DocumentNode node, boolean nullAsString, boolean keepContainers) {
		FieldType type = node.getType();
		// A node without a type maps to the string type whatever nullAsString says.
		if (type == null || (nullAsString && type == FieldType.NULL)) {
			return MongoType.of(FieldType.STRING);
		}
		// Without keepContainers, objects, documents and arrays all become the string type.
		if (!keepContainers && (type == FieldType.OBJECT || type == FieldType.DOCUMENT || type == FieldType.ARRAY)) {
			return MongoType.of(FieldType.STRING);
		}
		// Every other type, and NULL while nullAsString is off, keeps its own type.
		return MongoType.of(type);
	}
}
