package app.utils;

import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.export.ExportJsonMode;
import t3.utils.mongo.json.DocumentJsonWriter;

/**
 * Turns document tree nodes into values and text: the BSON value a node stands for (as a visitor
 * of DocumentNode.accept), its one-line shell JSON, the texts of the tree and table columns, and
 * writers for whole documents in each JSON form.
 */
public interface DocsOptions {

	/**
	 * The BSON value the node stands for: a Document for an object, a List for an array.
	 */
	Object visit(DocumentNode node);

	/**
	 * The node's value as one line of shell JSON.
	 */
	String convert(DocumentNode node);

	/**
	 * The text of the value column.
	 */
	String format(DocumentNode node);

	/**
	 * The text of the key column.
	 */
	String formatLabel(DocumentNode node);

	/**
	 * Extra information on a value, such as the creation time of an ObjectId.
	 */
	String tooltip(Object value);

	/**
	 * The writer of whole documents in the given JSON form; getJsonWriter and converterFor both
	 * come here.
	 */
	DocumentJsonWriter withFormat(ExportJsonMode mode);

	/**
	 * The value a new field of the type starts with.
	 */
	Object defaultValue(FieldType type);

	/**
	 * The writer of the legacy mongo shell form, for single values such as an id.
	 */
	default DocumentJsonWriter getJsonWriter() {
		return withFormat(ExportJsonMode.JSON_MONGO_SHELL);
	}

	/**
	 * Same as withFormat.
	 */
	default DocumentJsonWriter converterFor(ExportJsonMode mode) {
		return withFormat(mode);
	}

	/** The creation time an ObjectId holds, as the tool tip of its value. */
	default String describeObjectId(Object value) {
		return tooltip(value);
	}

	/**
	 * Gives the tool tip text, not the value column text of format.
	 */
	default String formatValue(Object value) {
		return tooltip(value);
	}

	/**
	 * Gives the one-line shell JSON of convert, not the column text of format.
	 */
	default String toDisplayString(DocumentNode node) {
		return convert(node);
	}
}
