package app.utils;

import com.mongodb.DBRef;

import t3.utils.document.DocumentNode;

/**
 * The parts of a database reference: the referenced document's id, and its collection and
 * database (null when the reference names none).
 */
public final class DbRefParts {

	public final Object id;
	public final Object database;
	public final Object collection;

	public DbRefParts(Object id, Object database, Object collection) {
		this.id = id;
		this.database = database;
		this.collection = collection;
	}

	/**
	 * The parts of a DBRef value, or of a DBRef written as a document ($ref, $id, $db).
	 */
	public static DbRefParts resolve(DocumentNode node) {
		Object value = node.getValue();
		// A driver DBRef holds its parts directly.
		if (value instanceof DBRef ref) {
			return new DbRefParts(ref.getId(), ref.getDatabaseName(), ref.getCollectionName());
		}
		// Any of $ref, $id and $db may be missing and then gives null; a node with none of them
		// gives all-null parts.
		DocumentNode ref = node.getChild("$ref");
		DocumentNode id = node.getChild("$id");
		DocumentNode db = node.getChild("$db");
		// Only the id is read through readValue; $db and $ref take the node's value as it is.
		return new DbRefParts(id == null ? null : app.utils.hex.JsonDocumentReader.readValue(id),
				db == null ? null : db.getValue(), ref == null ? null : ref.getValue());
	}
}
