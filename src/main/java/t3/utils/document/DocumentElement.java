package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * An array node. The value is an ArrayList of the elements; each element is named by its index,
 * so "0", "1", ... always match the positions after normalize.
 */
public class DocumentElement extends ContainerNode {

	public DocumentElement(String name) {
		super(name, FieldType.ARRAY);
		// elements() casts the value, so the value must stay an ArrayList of nodes.
		this.value = new ArrayList<DocumentNode>();
	}

	public DocumentElement(DocumentNode parent, String name) {
		super(parent, name, FieldType.ARRAY);
		this.value = new ArrayList<DocumentNode>();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<DocumentNode> elements() {
		return (ArrayList<DocumentNode>) this.value;
	}

	/**
	 * Appends the node as the next element; it takes this node as parent, its index as name, and
	 * this node's reference and schema.
	 */
	public void addElement(DocumentNode element) {
		insertElement(elements().size(), element);
	}

	public void insertElement(int index, DocumentNode element) {
		element.parent = this;
		element.inheritReference(this.reference, this.schema);
		List<DocumentNode> elements = elements();
		elements.add(index, element);
		// Only the elements from the insertion point on change their index.
		for (int i = index; i < elements.size(); i++) {
			// For example, inserting at 1 into three elements renames the old "1" and "2" to "2"
			// and "3".
			elements.get(i).setName(String.valueOf(i));
		}
	}

	@Override
	public void appendChild(DocumentNode child) {
		addElement(child);
	}

	/**
	 * The element at the index the name spells, or null when the name is no index in range.
	 */
	public DocumentNode getElement(String name) {
		try {
			int index = Integer.parseInt(name);
			// Looks up by position, not by stored name. It stays right between removeAt and
			// normalize even while the names are stale.
			return index >= 0 && index < elements().size() ? elements().get(index) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public DocumentNode getChild(String name) {
		return getElement(name);
	}

	public DocumentNode removeAt(int index) {
		// The names stay as they were: removing index 0 of three leaves "1" and "2" until
		// normalize runs.
		return elements().remove(index);
	}

	/**
	 * Renames the elements to their current indices, after elements were removed or inserted.
	 */
	public void normalize() {
		List<DocumentNode> elements = elements();
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).setName(String.valueOf(i));
		}
	}

	public List<DocumentNode> getItems() {
		return elements();
	}

	/** The first element, or null for an empty array. */
	public DocumentNode getFirstElement() {
		List<DocumentNode> elements = getElements();
		return elements.isEmpty() ? null : elements.get(0);
	}

	/** The last element, or null for an empty array. */
	public DocumentNode getLastElement() {
		List<DocumentNode> elements = getElements();
		return elements.isEmpty() ? null : elements.get(elements.size() - 1);
	}

	public List<DocumentNode> getElements() {
		return elements();
	}

	@Override
	public List<DocumentNode> getChildren() {
		return elements();
	}

	@Override
	public boolean hasChildren() {
		return !elements().isEmpty();
	}

	@Override
	public int getChildCount() {
		return elements().size();
	}

	@Override
	public void setDiffStateOf(DiffType diffState) {
		super.setDiffStateOf(diffState);
		for (DocumentNode element : elements()) {
			// Recurses, so every node below the array takes the same state.
			element.setDiffStateOf(diffState);
		}
	}

	/**
	 * Elements are copied deeply; the copy starts without parent, reference or schema.
	 */
	@Override
	public DocumentNode copy() {
		DocumentElement copy = new DocumentElement(this.name);
		for (DocumentNode element : elements()) {
			// addElement names the copies by position and makes the new array their parent.
			copy.addElement(element.copy());
		}
		return copy;
	}

	/**
	 * Hidden elements are not counted, as in MessageNode.
	 */
	@Override
	public String toString() {
		long count = elements().stream().filter(e -> !e.isHidden()).count();
		return "[ " + count + " elements ]";
	}
}
