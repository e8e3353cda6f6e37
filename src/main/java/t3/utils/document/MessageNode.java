/*
 * Container node whose children are kept in an ArrayList stored in value, so the inherited value
 * is the child list itself. Insert and replace set the child's parent and pass down this node's
 * reference and schema before storing the child. The add, insert, replace and remove methods clear
 * the sorted cache, which getSortedChildren and getNextSortedSibling rebuild lazily using
 * fieldOrder. Name lookups scan the list and return the first match. setDiffStateOf and copy
 * recurse into the children.
 */
package t3.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.pmw.tinylog.Logger;

/**
 * The value is an ArrayList of child nodes in insertion order. sortedChildren caches a copy sorted by fieldOrder and
 * must be set to null whenever the list changes.
 */
public class MessageNode extends ContainerNode {
	// Field names are looked up by name in registerConverters.
	protected DocumentNode[] sortedChildren = null;
	/**
	 * Comparator used to order sortedChildren.
	 */
	protected FieldOrder fieldOrder = new FieldOrder();

	public MessageNode(String name) {
		super(name, FieldType.OBJECT);
		this.value = new ArrayList();
	}

	public MessageNode(DocumentNode parent, String name) {
		super(parent, name, FieldType.OBJECT);
		this.value = new ArrayList();
	}

	public MessageNode(DocumentNode parent, String name, FieldType type) {
		super(parent, name, type);
		this.value = new ArrayList();
	}

	public void addChild(DocumentNode child) {
		// Appending is an insert at the current size, so the parent and reference rules of
		// insertChild apply.
		this.insertChild(((ArrayList) this.value).size(), child);
	}

	public void insertChild(int index, DocumentNode child) {
		// Parent and reference are set before the child joins the list. inheritReference walks the
		// child's subtree, so a subtree built detached picks up this document when it is attached.
		child.parent = this;
		child.inheritReference(this.reference, this.schema);
		((ArrayList) this.value).add(index, child);
		this.sortedChildren = null;
	}

	public boolean replaceChild(DocumentNode oldChild, DocumentNode newChild) {
		ArrayList children = (ArrayList) this.value;
		int countChildren = children.size();

		for (int i = 0; i < countChildren; ++i) {
			// Matches by identity, not equals, and changes nothing when there is no match. The old
			// child keeps its parent link.
			if (children.get(i) == oldChild) {
				newChild.parent = this;
				newChild.inheritReference(this.reference, this.schema);
				this.sortedChildren = null;
				children.set(i, newChild);
				return true;
			}
		}

		return false;
	}

	public boolean removeChild(DocumentNode child) {
		// Matches through ArrayList.remove, which uses equals, and clears the cache even when
		// nothing is removed. The removed child keeps its parent and reference.
		this.sortedChildren = null;
		return ((ArrayList) this.value).remove(child);
	}


	public boolean removeChildByName(String name) {
		ArrayList children = (ArrayList) this.value;
		int count = children.size();

		for (int i = 0; i < count; ++i) {
			// Removes only the first child with that name.
			if (((DocumentNode) children.get(i)).getName().equals(name)) {
				children.remove(i);
				this.sortedChildren = null;
				return true;
			}
		}

		return false;
	}

	public Object getChildValue(String name) {
		DocumentNode child = this.getChild(name);
		return child == null ? null : child.getValue();
	}

	public Optional findChildValue(String name) {
		DocumentNode child = this.getChild(name);
		return child == null ? Optional.empty() : Optional.ofNullable(child.getValue());
	}

	public Optional findChildString(String name) {
		DocumentNode child = this.getChild(name);
		// The child's value must be a non-null String. Another type throws ClassCastException, and
		// null makes Optional.of throw NullPointerException.
		return child == null ? Optional.empty() : Optional.of(String.class.cast(child.getValue()));
	}

	@Override
	public void appendChild(DocumentNode child) {
		this.addChild(child);
	}

	@Override
	public List<DocumentNode> getChildren() {
		// Returns the live list, not a copy, so changing it directly skips the cache reset.
		return (List<DocumentNode>) this.value;
	}

	public DocumentNode[] getSortedChildren() {
		if (this.sortedChildren == null) {
			this.sortChildren();
		}

		// The cached array itself is returned, so all callers share one array.
		return this.sortedChildren;
	}

	protected void sortChildren() {
		this.sortedChildren = new DocumentNode[0];
		// Arrays.sort on objects is stable, so children that fieldOrder ranks equal keep their
		// insertion order.
		this.sortedChildren = (DocumentNode[]) ((ArrayList) this.value).toArray(this.sortedChildren);
		Arrays.sort(this.sortedChildren, this.fieldOrder);
	}


	@Override
	public boolean hasChildren() {
		return !((ArrayList) this.value).isEmpty();
	}

	@Override
	public int getChildCount() {
		return ((ArrayList) this.value).size();
	}

	@Override
	public DocumentNode getChild(String name) {
		for (DocumentNode child : (ArrayList<DocumentNode>) this.value) {
			if (child.name.equals(name)) {
				return child;
			}
		}

		return null;
	}

	public DocumentNode getNextSibling(DocumentNode child) {
		ArrayList children = (ArrayList) this.value;
		// Returns the child after the given one. For the last child it returns the child before
		// it, and for a missing child it returns the last child. When there is no earlier child to
		// fall back on, it returns this node.
		DocumentNode previous = this;
		boolean found = false;

		for (DocumentNode nextChild : (ArrayList<DocumentNode>) children) {
			if (found) {
				return nextChild;
			}

			if (nextChild == child) {
				found = true;
				continue;
			}

			previous = nextChild;
		}

		return previous;
	}

	public DocumentNode getNextSortedSibling(DocumentNode child) {
		// Same lookup rules as getNextSibling, but over the sorted order.
		if (this.sortedChildren == null) {
			this.sortChildren();
		}

		DocumentNode previous = this;
		boolean found = false;

		for (DocumentNode next : this.sortedChildren) {
			if (found) {
				return next;
			}

			if (next == child) {
				found = true;
			} else {
				previous = next;
			}
		}

		return previous;
	}

	public boolean hasChild(String name) {
		return this.getChild(name) != null;
	}

	@Override
	public void setDiffStateOf(DiffType diffState) {
		super.setDiffStateOf(diffState);

		// Propagates through the whole subtree, since each MessageNode child runs this override in
		// turn.
		for (DocumentNode child : (List<DocumentNode>) this.value) {
			child.setDiffStateOf(diffState);
		}

	}

	@Override
	public String toString() {
		List children = (List) this.value;
		int count = 0;

		// Hidden children are not counted: three children with one hidden print "{ 2 fields }".
		for (DocumentNode child : (List<DocumentNode>) children) {
			if (!child.isHidden()) {
				++count;
			}
		}

		return "{ " + count + " fields }";
	}

	@Override
	public DocumentNode copy() {
		// Deep copy: each child is copied through its own copy and then added, which sets its
		// parent to the new node. The copy root itself has no parent, reference or schema.
		MessageNode copy = new MessageNode(this.name);
		copy.setType(this.getType());
		List children = this.getChildren();

		for (DocumentNode child : (List<DocumentNode>) children) {
			copy.addChild(child.copy());
		}

		return copy;
	}


	public static void registerConverters(XStream xstream) {
		// Same alias scheme as DocumentNode.registerConverters, with three names per field.
		xstream.aliasType("t3.utils.document.t", MessageNode.class);
		try {
			xstream.aliasField("bgC", MessageNode.class, MessageNode.class.getDeclaredField("sortedChildren").getName());
			xstream.aliasField("bgD", MessageNode.class, MessageNode.class.getDeclaredField("fieldOrder").getName());
			xstream.aliasField("bhE", MessageNode.class, MessageNode.class.getDeclaredField("sortedChildren").getName());
			xstream.aliasField("bhF", MessageNode.class, MessageNode.class.getDeclaredField("fieldOrder").getName());
			xstream.aliasField("big", MessageNode.class, MessageNode.class.getDeclaredField("sortedChildren").getName());
			xstream.aliasField("bih", MessageNode.class, MessageNode.class.getDeclaredField("fieldOrder").getName());
		} catch (NoSuchFieldException ex) {
			Logger.error(ex, "Field not found");
		}

	}
}
