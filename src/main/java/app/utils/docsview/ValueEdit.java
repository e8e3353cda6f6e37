package app.utils.docsview;

import java.util.List;

import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

/**
 * A value to add to a document where it has none yet (an empty table cell): the document, the
 * objects on the path to the new field, the position, and the new field's name, type and value,
 * with the scope the edit dialog chose.
 */
public record ValueEdit(DocumentNode target, List<DocumentNode> path, int index, String name, FieldType type,
		Object value, Object options) {

	public DocumentNode getTarget() {
		return target;
	}

	/**
	 * A record holds the list it was given without copying, so later changes to it show here.
	 */
	public List<DocumentNode> getPath() {
		return path;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public FieldType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Held as a plain Object; nothing here checks what type the scope is.
	 */
	public Object getOptions() {
		return options;
	}
}
