package t3.utils.schema;

import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;

/**
 * Builds the schema of a set of documents by merging them one after the other into one document
 * tree: the tree holds every field that occurs in any of the documents, nested ones included.
 */
public final class SchemaMerger {

	private SchemaMerger() {
	}

	/**
	 * Adds the fields of the document that the schema does not have yet.
	 *
	 * @param replace when true a field the schema already has takes the type of the document's field
	 *                (the last document decides); when false the first type seen is kept
	 */
	public static void merge(MessageNode schema, MessageNode document, boolean replace) {
		for (DocumentNode field : document.getChildren()) {
			DocumentNode known = schema.getChild(field.getName());
			// Example: a schema {a} merged with {a, b} gives {a, b}.
			if (known == null) {
				schema.addChild(field.copy());
			} else if (known instanceof MessageNode knownContainer && field instanceof MessageNode container) {
				merge(knownContainer, container, replace);
			} else if (replace) {
				schema.replaceChild(known, field.copy());
			}
		}
	}
}
