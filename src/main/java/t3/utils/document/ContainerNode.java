package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that holds child nodes: an object (MessageNode, and the whole document,
 * DocumentAttribute) or an array (DocumentElement).
 */
public abstract class ContainerNode extends DocumentNode {

	protected ContainerNode(String name, FieldType type) {
		super(name, type);
	}

	protected ContainerNode(DocumentNode parent, String name, FieldType type) {
		super(parent, name, type);
	}

	/**
	 * Adds a child at the end and makes this node its parent.
	 */
	public abstract void appendChild(DocumentNode child);

	/**
	 * All nodes of the given type below this one, depth first in child order; this node itself
	 * is not included.
	 */
	public List<DocumentNode> findByType(FieldType type) {
		List<DocumentNode> found = new ArrayList<>();
		for (DocumentNode child : getChildren()) {
			if (child.getType() == type) {
				found.add(child);
			}
			// A matching container is added before its own matches, so parents come before their
			// children.
			if (child instanceof ContainerNode container) {
				found.addAll(container.findByType(type));
			}
		}
		return found;
	}

	/**
	 * The text put before the container's summary in a label: its name and a colon, or nothing
	 * for an unnamed container.
	 */
	public String getLabelPrefix() {
		return isUnnamed() ? "" : name + " : ";
	}
}
