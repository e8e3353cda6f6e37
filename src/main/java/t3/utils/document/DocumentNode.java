/*
 * Models one node of a tree of named, typed values. Each node keeps a parent link, the
 * DocumentAttribute it belongs to and that document's schema, diff and display flags, and a map of
 * extension objects keyed by class. Leaf behaviour lives here: MessageNode and other containers
 * override getChildren, getChild and the counts, and the path, leaf and search methods call those
 * overrides, so they work on any subtree. Paths are built upward through parents until a
 * DocumentAttribute is reached. They are resolved back down by name through MessageNode.getChild
 * or DocumentElement.getElement. Text search renders the node with MongoConverter and matches
 * against that text.
 */
package t3.utils.document;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import app.utils.DocsOptions;
import app.utils.DocumentMessages;
import t3.utils.sync.Side;
import app.utils.hex.MongoConverter;

/**
 * A node in a document tree with a name, a FieldType, a value and a parent link. This class
 * holds leaf behaviour and reports no children; container subclasses override the child accessors.
 */
public class DocumentNode {
	// Field names below are looked up by name in registerConverters.
	public static final String cBw = "$";

	/**
	 * Created on the first put or compute through ensureExtensionMap, and left null on nodes that
	 * never got an extension, which is why the find and remove methods check for null. It holds at
	 * most one object per Class key.
	 */
	private Map extensions = null;

	protected FieldType type;
	protected String name;
	protected Object value;
	/**
	 * The DocumentAttribute whose document holds this node. It is set by inheritReference when the
	 * node is attached, and read by markChanged, the reference getters and resolve.
	 */
	protected DocumentAttribute reference = null;
	protected DocumentNode parent = null;
	protected boolean marked = false;
	protected boolean locked = false;
	protected String description = "";
	protected DocumentElement schema = null;

	/**
	 * Starts as IDENTICAL. setDiffState changes only this node, while setDiffStateOf is overridden
	 * in MessageNode to push the state down to the children as well.
	 */
	private DiffType diffType = DiffType.IDENTICAL;
	private Side comparison;

	/**
	 * Hidden children are left out of the field count in MessageNode.toString.
	 */
	private boolean hidden;
	/**
	 * The node paired with this one, exposed through getLinkedNode and isLinked.
	 */
	private DocumentNode mirror;

	/**
	 * Sets the document reference and schema of this node and of every node below it that is not
	 * a document of its own, as a subtree built bottom up and then attached needs.
	 */
	protected void inheritReference(DocumentAttribute reference, DocumentElement schema) {
		this.reference = reference;
		this.schema = schema;
		// A DocumentAttribute starts its own document, so the recursion neither rewrites a nested
		// one nor descends into it; the walk stops at nested documents.
		if (this instanceof ContainerNode && !(this instanceof DocumentAttribute)) {
			for (DocumentNode child : getChildren()) {
				if (child != null && !(child instanceof DocumentAttribute)) {
					child.inheritReference(reference, schema);
				}
			}
		}
	}

	/**
	 * Keeps only the type description, name and value. Parent, reference, schema, flags and
	 * extensions are dropped, so fromMap builds a detached base DocumentNode even when the source
	 * was a container.
	 */
	public Map toMap() {
		Map map = new LinkedHashMap();
		map.put("type", this.type.getDescription());
		map.put("name", this.name);
		map.put("value", this.value);
		return map;
	}

	/**
	 * Reverses toMap through FieldType.fromString. The type and name entries must be strings or
	 * the casts throw ClassCastException; the value is taken as is.
	 */
	public static DocumentNode fromMap(Map map) {
		FieldType type = FieldType.fromString((String) map.get("type"));
		String name = (String) map.get("name");
		Object value = map.get("value");
		return new DocumentNode(name, type, value);
	}

	public DocumentNode(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public DocumentNode(String name, FieldType type, Object value) {
		this(name, type);
		this.value = value;
	}

	public DocumentNode(DocumentNode parent, String name, FieldType type) {
		this.parent = parent;
		this.name = name;
		this.type = type;
	}

	public DocumentNode(DocumentNode parent, String name, FieldType type, Object value) {
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public void setParent(DocumentNode documentNode) {
		this.parent = documentNode;
	}

	public <T> Optional<T> findExtension(Class<T> extensionType) {
		// An absent map and an absent key both give Optional.empty. A stored object of another
		// class makes cast throw ClassCastException, since putExtension and computeExtension
		// accept any Object.
		return Optional.ofNullable(this.extensions != null ? extensionType.cast(this.extensions.get(extensionType)) : null);
	}

	public <T> Optional<T> findExtensionInTree(Class<T> extensionType) {
		DocumentNode documentNode = this;

		// The nearest node wins: an extension on this node hides one of the same class on any
		// ancestor.
		while (documentNode != null) {
			Optional<T> extension = documentNode.findExtension(extensionType);
			if (extension.isPresent()) {
				return extension;
			}

			documentNode = documentNode.getParent();
		}

		return Optional.empty();
	}

	public Object computeExtension(Class extensionType, Supplier supplier) {
		this.ensureExtensionMap();

		// The supplier runs only when no value is stored for the key. If it returns null,
		// ConcurrentHashMap stores nothing, so the call returns null and a later call runs the
		// supplier again.
		return this.extensions.computeIfAbsent(extensionType, (Function<Class, Object>) (key) -> supplier.get());
	}

	public void putExtension(Class extensionType, Object extension) {
		this.ensureExtensionMap();
		this.extensions.put(extensionType, extension);
	}

	public void removeExtension(Class extensionType) {
		if (this.extensions != null) {
			this.extensions.remove(extensionType);
		}
	}

	/**
	 * Synchronized so that two threads racing on first use cannot each install a map and lose the
	 * entries put into the other one.
	 */
	private synchronized void ensureExtensionMap() {
		if (this.extensions == null) {
			this.extensions = new ConcurrentHashMap();
		}

	}

	public FieldType getType() {
		return this.type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public FieldType getFieldType() {
		return this.type;
	}

	public void setFieldType(FieldType type) {
		this.type = type;
	}

	public Object getValue() {
		return this.value;
	}

	public Object accept(DocsOptions visitor) {
		return visitor.visit(this);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public boolean isUnnamed() {
		return this.name == null || this.name.isEmpty();
	}

	public void setName(String name) {
		this.name = name;
	}

	public DocumentNode getParent() {
		return this.parent;
	}

	public DocumentNode getOwnerRoot() {
		DocumentNode root;
		// Climbs until it reaches a node with no parent; the loop header does all the work. A
		// detached node returns itself.
		for (root = this; root != null && root.getParent() != null; root = root.getParent()) {
		}

		return root;
	}

	public boolean hasChildren() {
		return false;
	}

	/**
	 * Strict ancestry, so a node is not its own descendant. The walk follows parent links up to the
	 * top.
	 */
	public boolean isDescendantOf(DocumentNode documentNode) {
		for (DocumentNode parent = this.parent; parent != null; parent = parent.parent) {
			if (parent == documentNode) {
				return true;
			}
		}

		return false;
	}

	public int getChildCount() {
		return 0;
	}

	public DocumentNode getChild(String name) {
		return null;
	}

	/**
	 * Assumes parent is set. Siblings are kept in the parent's order, and this node is excluded by
	 * identity.
	 */
	public Collection getSiblings() {
		Collection siblings = new ArrayList();
		List children = this.parent.getChildren();

		for (DocumentNode sibling : (List<DocumentNode>) children) {
			if (sibling instanceof DocumentNode && sibling != this) {
				siblings.add(sibling);
			}
		}

		return siblings;
	}

	public boolean isMarked() {
		return this.marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}


	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DocumentAttribute getReference() {
		return this.reference;
	}

	/**
	 * The document this node belongs to.
	 */
	public DocumentAttribute getDocument() {
		return this.reference;
	}

	public DocumentAttribute getAttribute() {
		return this.reference;
	}

	/**
	 * Marks the document this node belongs to as changed.
	 */
	public void markChanged() {
		if (this.reference != null) {
			// Only the owning document carries the dirty flag. A node without a reference is not
			// tracked, and the call does nothing.
			this.reference.dirty = true;
		}
	}

	public Object getReferenceValue() {
		return this.reference != null ? this.reference.findRootEntry() : null;
	}

	public Object getReferenceSource() {
		return this.reference != null ? this.reference.getRootValue() : null;
	}

	public Object resolve(DocsOptions resolver) {
		DocumentAttribute reference = this.reference;
		return reference != null ? reference.resolve(resolver) : null;
	}

	public String getPath() {
		// Builds the path right to left by prepending each ancestor name and a dot. For b under a,
		// under a DocumentAttribute, b gives "a.b". The DocumentAttribute's own name is never
		// included, and a node with no such ancestor includes its top node's name.
		StringBuilder path = new StringBuilder(this.name);

		DocumentNode ancestor;
		for (ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
			if (ancestor instanceof DocumentAttribute) {
				break;
			}

			path.insert(0, '.');
			path.insert(0, ancestor.name);
		}


		return path.toString();
	}

	public List getPathSegments() {
		// Same walk as getPath but collects a list of names; for b under a this gives [a, b].
		ArrayList segments = new ArrayList();
		segments.add(this.name);

		DocumentNode ancestor;
		for (ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
			if (ancestor instanceof DocumentAttribute) {
				break;
			}

			segments.add(0, ancestor.name);
		}


		return segments;
	}

	public List getPathNodes() {
		// Same walk again, collecting the nodes from the topmost non-document ancestor down to
		// this one.
		ArrayList nodes = new ArrayList();
		nodes.add(this);

		DocumentNode ancestor;
		for (ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
			if (ancestor instanceof DocumentAttribute) {
				break;
			}

			nodes.add(0, ancestor);
		}


		return nodes;
	}

	/**
	 * The dotted path, as shown in labels and messages.
	 */
	public String getLabel() {
		return this.getPath();
	}

	public boolean isChildOfDocument() {
		return this.parent != null && this.parent.getType() == FieldType.DOCUMENT;
	}

	public boolean isSelfReference() {
		String path = this.getPath();
		if (this.getReference() == null) {
			return false;
		} else {
			return path.equals(this.getReference().getRootName());
		}
	}

	public boolean isArrayItem() {
		return this.parent != null && this.parent.getType() == FieldType.ARRAY;
	}

	public DocumentElement getSchema() {
		return this.schema;
	}

	public DiffType getDiffType() {
		return this.diffType;
	}

	public void setDiffState(DiffType diffState) {
		this.diffType = diffState;
	}

	public Side getComparison() {
		return this.comparison;
	}

	public void setComparison(Side comparison) {
		this.comparison = comparison;
	}

	/**
	 * Identical to setDiffState here. MessageNode overrides only this method, so this is the call
	 * that updates a whole subtree.
	 */
	public void setDiffStateOf(DiffType diffState) {
		this.diffType = diffState;
	}

	public DocumentNode getLinkedNode() {
		return this.mirror;
	}

	public boolean isLinked() {
		return this.mirror != null;
	}

	public void setMirror(DocumentNode mirror) {
		this.mirror = mirror;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public DocumentNode resolvePath(List path, int start) {
		return this.resolvePathRange(path, start, path.size());
	}

	public DocumentNode resolvePathRange(List path, int start, int end) {
		// A null path resolves to this node, and so does a start at or past end.
		if (path == null) {
			return this;
		} else {
			DocumentNode node = this;
			// end is clamped to the list size, so an end that is too large reads to the last
			// element.
			int pathEnd = Math.min(path.size(), end);

			for (int i = start; i < pathEnd; ++i) {
				DocumentNode pathPart = (DocumentNode) path.get(i);
				// Each step must match both the name and the FieldType of the path node. For path
				// [a:OBJECT, b:STRING], an OBJECT child a must hold a STRING child b. A node that
				// is neither a MessageNode nor a DocumentElement, or any mismatch, ends the walk
				// with null.
				if (node instanceof MessageNode) {
					node = node.getChild(pathPart.name);
				} else if (node instanceof DocumentElement) {
					node = ((DocumentElement) node).getElement(pathPart.name);
				} else {
					node = null;
				}

				if (node == null || node.getType() != pathPart.type) {
					return null;
				}
			}

			return node;
		}
	}

	public DocumentNode resolvePathSegments(List pathSegments) {
		if (pathSegments.isEmpty()) {
			return this;
		} else {
			DocumentNode node = this;

			for (int i = 0; i < pathSegments.size(); ++i) {
				String pathSegment = (String) pathSegments.get(i);
				// Segments equal to "$", the value of cBw, are skipped, so "$.a.b" and "a.b"
				// resolve to the same node. Unlike resolvePathRange, this walk does not check
				// types.
				if (!pathSegment.equals("$")) {
					if (node instanceof MessageNode) {
						node = node.getChild(pathSegment);
					} else if (node instanceof DocumentElement) {
						node = ((DocumentElement) node).getElement(pathSegment);
					} else {
						node = null;
					}

					if (node == null) {
						return null;
					}
				}
			}

			return node;
		}
	}

	public DocumentNode resolvePathString(String path) {
		// Splits on literal dots. An empty string splits into one empty segment, which looks for a
		// child with an empty name instead of returning this.
		return path == null ? null : this.resolvePathSegments(Arrays.asList(path.split("\\.")));
	}

	public Object getValueAtPath(String path) {
		if (path == null) {
			return null;
		} else {
			// A missing node and a node holding null both give null.
			DocumentNode node = this.resolvePathSegments(Arrays.asList(path.split("\\.")));
			return node == null ? null : node.getValue();
		}
	}

	public DocumentNode getDiffRoot() {
		// Only one-side-only states have a diff root: the highest node reached through an unbroken
		// chain of parents in the same state. For c under b under a, with b and c sharing the
		// state and a not, c returns b.
		if (this.diffType != null && DiffType.ONE_SIDE_ONLY.contains(this.diffType)) {
			DocumentNode node;
			for (node = this; node.parent != null && this.diffType.equals(node.parent.diffType); node = node.parent) {
			}

			return node;
		} else {
			return null;
		}
	}

	public boolean valueEquals(DocumentNode otherNode) {
		if (otherNode == null) {
			return false;
		} else if (this.value instanceof Pattern) {
			if (otherNode.value instanceof Pattern) {
				Pattern thisPattern = (Pattern) this.value;
				Pattern otherPattern = (Pattern) otherNode.value;
				return thisPattern.flags() == otherPattern.flags() && thisPattern.pattern().equals(otherPattern.pattern());
			} else {
				return false;
			}
		} else if (this.value instanceof byte[]) {
			if (otherNode.value instanceof byte[]) {
				return Arrays.equals((byte[]) this.value, (byte[]) otherNode.value);
			} else {
				return false;
			}
		} else {
			return Objects.equals(this.value, otherNode.value);
		}
	}

	public boolean isEmpty() {
		// Only null, an empty string, an empty array or an empty collection counts as empty.
		// Numbers, including zero, and false do not.
		if (this.value == null) {
			return true;
		} else if (this.value instanceof String) {
			return ((String) this.value).isEmpty();
		} else if (this.value instanceof Object[]) {
			return ((Object[]) this.value).length == 0;
		} else {
			return this.value instanceof Collection ? ((Collection) this.value).isEmpty() : false;
		}
	}

	public final boolean hasValue() {
		return !this.isEmpty();
	}

	@Override
	public String toString() {
		return this.value == null ? "null" : this.value.toString();
	}

	public List<DocumentNode> getChildren() {
		return Lists.newArrayList();
	}

	public List getDescendants() {
		return Lists.newArrayList(new NodeTraverser(this).preOrderTraversal(this));
	}

	public List getLeaves() {
		List leaves = new ArrayList();
		// Leaf status comes from the type, not from having children. A DOCUMENT, ARRAY or OBJECT
		// node with no children adds nothing, while a node of any other type adds itself.
		if (!this.isLeaf()) {
			List children = this.getChildren();

			for (DocumentNode child : (List<DocumentNode>) children) {
				leaves.addAll(child.getLeaves());
			}
		} else {
			leaves.add(this);
		}

		return leaves;
	}

	public boolean isReferenceSelf() {
		return this.getReference() == this;
	}

	public boolean isLeaf() {
		return !this.getType().equals(FieldType.DOCUMENT) && !this.getType().equals(FieldType.ARRAY) && !this.getType().equals(FieldType.OBJECT);
	}

	private String renderText(boolean caseSensitive) {
		// The searchable text is this node's MongoConverter rendering, and case folding is applied
		// to it here.
		String text = (new MongoConverter()).convert(this);
		if (!caseSensitive) {
			text = text.toLowerCase();
		}

		return text;
	}


	public Object matchText(String term, boolean caseSensitive, TextMatcher matchResult) {
		// For a case-insensitive search, both the term and the rendered text are lowercased before
		// the matcher sees them. The matcher's result is returned untyped, and each caller casts
		// it.
		String searchTerm = term;
		if (!caseSensitive) {
			searchTerm = term.toLowerCase(Locale.ROOT);
		}

		String text = this.renderText(caseSensitive);
		return matchResult.apply(searchTerm, text);

	}

	public boolean containsText(String term, boolean caseSensitive) {
		// Any exception from rendering or matching counts as no match.
		try {
			return (Boolean) this.matchText(term, caseSensitive, (s, t) -> t.contains(s));
		} catch (Exception e) {
			return false;
		}
	}

	public List findTextMatches(String term, boolean caseSensitive) {
		ArrayList textMatches = new ArrayList();
		// A blank term returns an empty list before any rendering is done.
		if (StringUtils.isBlank(term)) {
			return textMatches;
		} else {
			try {
				return (List) this.matchText(term, caseSensitive, (s, t) -> DocumentMessages.findOccurrences(t, s));
			} catch (Exception e) {
				return textMatches;
			}
		}
	}

	public List findPatternMatches(String term, boolean caseSensitive) {
		ArrayList matches = new ArrayList();
		if (StringUtils.isBlank(term)) {
			return matches;
		} else {
			// 256 is Pattern.UNICODE_CHARACTER_CLASS; 258 adds CASE_INSENSITIVE, which is 2.
			int flags = caseSensitive ? 256 : 258;
			// Compiled outside the try, so an invalid expression throws PatternSyntaxException to
			// the caller. A failure during rendering or matching returns the matches found so far.
			Pattern pattern = Pattern.compile(term, flags);
			MongoConverter converter = new MongoConverter();

			try {
				Matcher matcher = pattern.matcher(converter.convert(this));

				while (matcher.find()) {
					// Each match is a (start, end) pair with end exclusive: "ab" in the text
					// "abcab" gives (0, 2) and (3, 5).
					matches.add(new Pair(matcher.start(), matcher.end()));
				}

				return matches;
			} catch (Exception e) {
				return matches;
			}
		}
	}

	public DocumentNode copy() {
		// The copy has no parent, reference, schema, flags or extensions, and it shares the same
		// value object rather than a clone.
		DocumentNode copy = new DocumentNode(this.name, this.type);
		copy.value = this.value;
		return copy;
	}

	public static void registerConverters(XStream stream) {
		// Each field gets three alias names mapped to the same field, so a stream written with any
		// of them reads back. getDeclaredField throws NoSuchFieldException if a field is renamed.
		// Aliases registered before that failure stay, the rest are skipped, and the error is only
		// logged.
		stream.aliasType("t3.utils.document.h", DocumentNode.class);

		try {
			stream.aliasField("bgh", DocumentNode.class, DocumentNode.class.getDeclaredField("cBw").getName());
			stream.aliasField("bgi", DocumentNode.class, DocumentNode.class.getDeclaredField("extensions").getName());
			stream.aliasField("bgj", DocumentNode.class, DocumentNode.class.getDeclaredField("reference").getName());
			stream.aliasField("bgk", DocumentNode.class, DocumentNode.class.getDeclaredField("parent").getName());
			stream.aliasField("bgl", DocumentNode.class, DocumentNode.class.getDeclaredField("marked").getName());
			stream.aliasField("wB", DocumentNode.class, DocumentNode.class.getDeclaredField("locked").getName());
			stream.aliasField("bgm", DocumentNode.class, DocumentNode.class.getDeclaredField("description").getName());
			stream.aliasField("bgn", DocumentNode.class, DocumentNode.class.getDeclaredField("schema").getName());
			stream.aliasField("bgo", DocumentNode.class, DocumentNode.class.getDeclaredField("diffType").getName());
			stream.aliasField("bgp", DocumentNode.class, DocumentNode.class.getDeclaredField("comparison").getName());
			stream.aliasField("bgq", DocumentNode.class, DocumentNode.class.getDeclaredField("hidden").getName());
			stream.aliasField("bgr", DocumentNode.class, DocumentNode.class.getDeclaredField("mirror").getName());
			stream.aliasField("bhj", DocumentNode.class, DocumentNode.class.getDeclaredField("cBw").getName());
			stream.aliasField("bhk", DocumentNode.class, DocumentNode.class.getDeclaredField("extensions").getName());
			stream.aliasField("bhl", DocumentNode.class, DocumentNode.class.getDeclaredField("reference").getName());
			stream.aliasField("bhm", DocumentNode.class, DocumentNode.class.getDeclaredField("parent").getName());
			stream.aliasField("bhn", DocumentNode.class, DocumentNode.class.getDeclaredField("marked").getName());
			stream.aliasField("wQ", DocumentNode.class, DocumentNode.class.getDeclaredField("locked").getName());
			stream.aliasField("bho", DocumentNode.class, DocumentNode.class.getDeclaredField("description").getName());
			stream.aliasField("bhp", DocumentNode.class, DocumentNode.class.getDeclaredField("schema").getName());
			stream.aliasField("bhq", DocumentNode.class, DocumentNode.class.getDeclaredField("diffType").getName());
			stream.aliasField("bhr", DocumentNode.class, DocumentNode.class.getDeclaredField("comparison").getName());
			stream.aliasField("bhs", DocumentNode.class, DocumentNode.class.getDeclaredField("hidden").getName());
			stream.aliasField("bht", DocumentNode.class, DocumentNode.class.getDeclaredField("mirror").getName());
			stream.aliasField("bhL", DocumentNode.class, DocumentNode.class.getDeclaredField("cBw").getName());
			stream.aliasField("bhM", DocumentNode.class, DocumentNode.class.getDeclaredField("extensions").getName());
			stream.aliasField("bhN", DocumentNode.class, DocumentNode.class.getDeclaredField("reference").getName());
			stream.aliasField("bhO", DocumentNode.class, DocumentNode.class.getDeclaredField("parent").getName());
			stream.aliasField("bhP", DocumentNode.class, DocumentNode.class.getDeclaredField("marked").getName());
			stream.aliasField("wR", DocumentNode.class, DocumentNode.class.getDeclaredField("locked").getName());
			stream.aliasField("bhQ", DocumentNode.class, DocumentNode.class.getDeclaredField("description").getName());
			stream.aliasField("bhR", DocumentNode.class, DocumentNode.class.getDeclaredField("schema").getName());
			stream.aliasField("bhS", DocumentNode.class, DocumentNode.class.getDeclaredField("diffType").getName());
			stream.aliasField("bhT", DocumentNode.class, DocumentNode.class.getDeclaredField("comparison").getName());
			stream.aliasField("bhU", DocumentNode.class, DocumentNode.class.getDeclaredField("hidden").getName());
			stream.aliasField("bhV", DocumentNode.class, DocumentNode.class.getDeclaredField("mirror").getName());
		} catch (NoSuchFieldException e) {
			Logger.error(e, "Field not found");
		}

	}
}
