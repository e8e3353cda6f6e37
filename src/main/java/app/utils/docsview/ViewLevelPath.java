/*
 * Interned paths into a document. Each path links to its parent; the root carries only a type, and
 * each child carries a name and an optional type. Instances are obtained through intern, which
 * probes a weight-bounded Guava cache with a per-thread scratch instance, so equal paths usually
 * share one object. Equality is still structural. Elements are stored leaf-first and reversed by
 * getElements. String forms and the type-erased form are memoized per instance, and XML
 * round-trips go through Serializer.
 */
package app.utils.docsview;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.utils.Serializer;
import t3.utils.document.FieldType;

/**
 * This class models path to an element in the document containing
 * the type information.
 */
public class ViewLevelPath {

	/**
	 * Maps each path to its canonical instance. Total weight is capped at 64,000,000 and entries
	 * expire ten minutes after writing, so a later intern may return a new but equal instance.
	 */
	private static final Cache PATH_CACHE =
		CacheBuilder.newBuilder()
					.maximumWeight(64L * 1000 * 1000)
					.weigher((ViewLevelPath k, ViewLevelPath v) -> nameWeight(k, v))
		            .expireAfterWrite(10, TimeUnit.MINUTES)
					.build();

	/**
	 * Weight is name length plus a fixed 20; for example "_id" weighs 23 and a root weighs 20.
	 */
	private static int nameWeight(ViewLevelPath k, ViewLevelPath v) {
		return ((k.name == null)? 0 : k.name.length()) + 20;
	}

	/**
	 * Reusable lookup probe per thread, so intern allocates only on a cache miss; the probe itself
	 * is never put into the cache.
	 */
	private static final ThreadLocal scratchPath = new ThreadLocal<>();

	/**
	 * Root of UNKNOWN type; paths built from it with a null element type report UNKNOWN through
	 * getType.
	 */
	public static final ViewLevelPath ROOT = intern(null, null, FieldType.UNKNOWN);

	public static final ViewLevelPath ID_PATH = named("_id", null);

	public static final ViewLevelPath DOCUMENT_ID_PATH = named("{Document id}", null);

	/**
	 * Number of named elements; 0 for a root.
	 */
	private int size;

	/**
	 * Topmost ancestor; a root points to itself.
	 */
	private ViewLevelPath root;

	private String name;

	private FieldType type;

	private ViewLevelPath parent;

	/**
	 * Chains the parent's hash with name and type, so the whole prefix contributes; a root hashes
	 * its type alone.
	 */
	private int hash;

	/**
	 * Memo of toStringFrom results keyed by the from path, created on first use.
	 */
	private Map stringCache;

	private String cachedString;

	/**
	 * Memo of withoutTypes.
	 */
	private ViewLevelPath erasedPath;


	private ViewLevelPath(ViewLevelPath parent, String name, FieldType type) {
		init(parent, name, type);
	}


	private void init(ViewLevelPath parent, String name, FieldType type) {
		// A child must have a name, while a root must have a type and no name.
		if (parent != null) {
			Preconditions.checkNotNull(name);
			this.size = parent.size + 1;
			this.root = parent.root;
			this.hash = Objects.hash(parent.hash, name, type);
		} else {
			Preconditions.checkNotNull(type);
			if (name != null) throw new IllegalArgumentException("Element name can not be specified for the root element.");
			this.size = 0;
			this.root = this;
			this.hash = Objects.hash(type);
		}

		this.name = name;
		this.type = type;
		this.parent = parent;
	}


	private static ViewLevelPath intern(ViewLevelPath parent, String name, FieldType type) {
		ViewLevelPath scratch = (ViewLevelPath) scratchPath.get();

		if (scratch == null) {
			scratch = new ViewLevelPath(parent, name, type);
			scratchPath.set(scratch);
		} else {
			// Overwrites the probe's fields; the probe serves only the lookup below.
			scratch.init(parent, name, type);
		}

		// On a miss a fresh instance is built and cached, because this thread's next intern call
		// overwrites the probe.
		ViewLevelPath path = (ViewLevelPath) PATH_CACHE.getIfPresent(scratch);
		if (path != null) return path;

		path = new ViewLevelPath(parent, name, type);
		PATH_CACHE.put(path, path);
		return path;
	}


	public static ViewLevelPath rootOf(FieldType type) {
		return intern(null, null, type);
	}


	public static ViewLevelPath root() {
		return ROOT;
	}


	public static ViewLevelPath child(ViewLevelPath parent, String name) {
		return childWithType(parent, name, null);
	}


	public static ViewLevelPath childWithType(ViewLevelPath parent, String name, FieldType type) {
		return intern(parent, name, type);
	}


	public static ViewLevelPath parentOf(ViewLevelPath path) {
		return path.parent;
	}


	/**
	 * Re-interns elements from index "from" onward under ROOT, keeping their types; for example
	 * a.b.c with from 1 gives b.c. The original root type is not carried over, a from past the end
	 * yields ROOT, and a negative from returns the path unchanged.
	 */
	public static ViewLevelPath suffixFrom(ViewLevelPath path, int from) {
		if (from < 0) return path;

		List elements = path.getElements();
		ViewLevelPath suffix = root();
		for (int i = from; i < elements.size(); i++) {
			suffix = intern(suffix, ((PathElement) elements.get(i)).name, ((PathElement) elements.get(i)).type);
		}
		return suffix;
	}


	public String toString() {
		return '{' + toStringFrom(null) + '}';
	}


	/**
	 * Joins element names with dots, skipping leading names shared with "from"; after the first
	 * difference all remaining names are printed. For example a.b.c from a.x gives "b.c", from
	 * null gives "a.b.c", and from itself gives "".
	 */
	public String toStringFrom(ViewLevelPath from) {
		if (from == null) {
			if (cachedString != null) return cachedString;
		} else {
			if (stringCache == null) stringCache = new ConcurrentHashMap();

			String string = (String) stringCache.get(from);
			if (string != null) return string;
		}

		StringBuilder builder = new StringBuilder();
		List elements = getElements();
		List fromElements = (from != null)? from.getElements() : null;

		boolean differed = false;
		for (int i = 0; i < elements.size(); i++) {
			if (differed || fromElements == null || fromElements.size() <= i || ! Objects.equals(((PathElement) elements.get(i)).name, ((PathElement) fromElements.get(i)).name)) {
				if (differed) builder.append(".");
				differed = true;
				builder.append(((PathElement) elements.get(i)).name);
			}
		}

		String string = builder.toString();

		if (from == null) {
			cachedString = string;
		} else {
			stringCache.put(from, string);
		}

		return string;
	}


	public boolean hasParent() {
		return (this.parent != null);
	}


	public FieldType rootType() {
		return root.type;
	}


	public FieldType getType() {
		// A null element type falls back to the root's type.
		return (type == null)? rootType() : type;
	}


	public String getName() {
		return (name == null)? "" : name;
	}


	public ViewLevelPath getParent() {
		return hasParent()? parentOf(this) : null;
	}


	public int size() {
		return size;
	}


	public static ViewLevelPath named(String name, FieldType type) {
		return childWithType(root(), name, type);
	}


	/**
	 * Keeps the parent and name with the new type; for a root, returns the root of that type.
	 */
	public ViewLevelPath withType(FieldType type) {
		if (hasParent()) {
			return childWithType(getParent(), getName(), type);
		} else {
			return rootOf(type);
		}
	}


	/**
	 * Appends the child's elements, types included, under the parent one at a time; the child's
	 * root type is dropped.
	 */
	public static ViewLevelPath concat(ViewLevelPath parent, ViewLevelPath child) {
		ViewLevelPath path = parent;
		for (Iterator iter = child.getElements().iterator(); iter.hasNext();) {
			PathElement element = (PathElement) iter.next();
			path = intern(path, element.name, element.type);
		}
		return path;
	}


	public boolean isEmpty() {
		return ! hasParent();
	}


	/**
	 * Creates a new path without element types.
	 */
	public ViewLevelPath withoutTypes() {
		if (erasedPath != null) return erasedPath;

		// Rebuilt under ROOT with null types, so every element of the erased path reports UNKNOWN
		// through getType.
		ViewLevelPath path = root();
		for (Iterator iter = getElements().iterator(); iter.hasNext();) {
			PathElement element = (PathElement) iter.next();
			path = intern(path, element.name, null);
		}
		erasedPath = path;
		return erasedPath;
	}


	/**
	 * Registers the path converter and the short "ViewLevelPath" alias used in XML.
	 */
	public static void registerConverters(XStream xs) {
		xs.registerConverter(new PathConverter());
		xs.aliasType("ViewLevelPath", ViewLevelPath.class);
	}


	/**
	 * Index 0 is the element nearest the root; out-of-range indexes clamp to the first or last
	 * element. For size 3 and index 0, 3-0-1 = 2 steps up from the leaf reach the first element.
	 * On a root it yields the root's null name and its type.
	 */
	public PathElement getElement(int index) {
		// ! path elements are stored in the reverse order in the linked list
		return elementAt(Math.max(0, Math.min(size() - 1, size() - index - 1)));
	}


	private PathElement elementAt(int index) {
		if (index == 0) {
			return new PathElement(name, type);
		} else {
			return parent.elementAt(index - 1);
		}
	}


	/**
	 * Walks from the leaf up to, but excluding, the root, then reverses into root-first order.
	 */
	public List getElements() {
		List result = new ArrayList<>();
		ViewLevelPath path = this;

		while (path.parent != null) {
			result.add(new PathElement(path.name, path.type));
			path = path.parent;
		}

		Collections.reverse(result);
		return result;
	}


	/**
	 * Tells whether the name path is the same (names only, no types).
	 */
	public boolean sameNames(ViewLevelPath other) {
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;

		ViewLevelPath rhs = other;

		// Equal sizes let both chains be walked in step; root types and element types are ignored.
		if (size != rhs.size) return false;

		ViewLevelPath lhs = this;

		while (lhs.parent != null) {
			if (! Objects.equals(lhs.name, rhs.name)) return false;
			lhs = lhs.parent;
			rhs = rhs.parent;
		}

		return true;
	}


	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		ViewLevelPath path = (ViewLevelPath) obj;

		// The cheap hash check runs first, then root type and size, then each name and type
		// pairwise up both chains.
		if (hash != path.hash) return false;
		if (root.type != path.root.type) return false;
		if (size != path.size) return false;

		ViewLevelPath lhs = this;
		ViewLevelPath rhs = path;

		while (lhs.parent != null) {
			if (! Objects.equals(lhs.name, rhs.name)) return false;
			if (! Objects.equals(lhs.type, rhs.type)) return false;

			lhs = lhs.parent;
			rhs = rhs.parent;
		}

		return true;
	}


	@Override public int hashCode() {
		return hash;
	}


	public static ViewLevelPath idPath() {
		return ID_PATH;
	}


	/** Tells whether the other path is the same as this path or one of its ancestors. */
	public boolean startsWith(ViewLevelPath other) {
		// Climbs this path until the sizes match, then compares names and types pairwise up to the
		// roots, whose types are not compared. So a.b.c starts with a.b, every path starts with
		// itself, and every path starts with any root.
		if (other.size() > this.size()) return false;
		if (other.size() < this.size()) return this.parent.startsWith(other);
		if (this.isEmpty()) return true;

		return Objects.equals(this.name, other.name)
			&& Objects.equals(this.type, other.type)
			&& this.parent.startsWith(other.parent);
	}


	public static ViewLevelPath documentIdPath() {
		return DOCUMENT_ID_PATH;
	}


	/**
	 * Relies on Serializer having the converter from registerConverters.
	 */
	public static ViewLevelPath fromXml(String xml) {
		return (ViewLevelPath) Serializer.getInstance().fromXML(xml);
	}


	public String toXml() {
		return Serializer.getInstance().toXML(this);
	}
}
