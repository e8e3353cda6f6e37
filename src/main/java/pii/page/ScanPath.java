package pii.page;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One node of the path trie shared by all the documents of a page.
 *
 * <p>Children are keyed by their raw name; the node itself carries the sanitized name that
 * its {@link #getFullPath() full path} is built from.
 */
final class ScanPath {

	private final ScanPath parent;

	private final String name;

	private final PathVerdict flag = new PathVerdict();

	/**
	 * Children by raw name, created lazily.
	 */
	private Map<String, ScanPath> children;

	/**
	 * Sanitized names of the children whose raw name differs from them, created lazily.
	 */
	private Set<String> childNamesSeen;

	/**
	 * Lazily computed full path.
	 */
	private String cachedPath;

	/**
	 * The last generation passed to {@link #setGeneration(int)}.
	 */
	private int generation;

	private ScanPath(final ScanPath parent, final String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * @return an empty root node.
	 */
	static ScanPath root() {
		return new ScanPath(null, "");
	}

	/**
	 * Returns the child named by {@code name}, creating it when absent: the raw name keys the
	 * children map, the created node carries the sanitized name.
	 *
	 * @param name the raw name, {@code null} standing for the empty string.
	 */
	ScanPath child(final String name) {
		// Null and "" key the same child, and findChild maps them the same way.
		final var key = name == null ? "" : name;
		if (children == null)
			children = new HashMap<>();
		final var found = children.get(key);
		if (found != null)
			return found;
		final var created = new ScanPath(this, UnicodeSanitizer.replaceLoneSurrogates(key));
		children.put(key, created);
		// Runs after the put, so the children map already holds the new node, under its raw name.
		linkChild(created, key);
		return created;
	}

	/**
	 * Marks colliding children generic: a child whose sanitization changed its name, and any
	 * sibling whose raw name equals that sanitized name, whichever was created first.
	 */
	private void linkChild(final ScanPath created, final String rawName) {
		// A child whose name is unchanged becomes generic only when an earlier sibling's sanitized
		// name equals it.
		if (created.name.equals(rawName)) {
			if (childNamesSeen != null && childNamesSeen.contains(rawName))
				created.flag.markGeneric();
			return;
		}
		// A renamed child is always generic. Its sanitized name is recorded so that a sibling
		// created later with that raw name is marked too.
		created.flag.markGeneric();
		if (childNamesSeen == null)
			childNamesSeen = new HashSet<>();
		childNamesSeen.add(created.name);
		// This finds a sibling created earlier whose raw name equals the sanitized name.
		final var colliding = children.get(created.name);
		if (colliding != null)
			colliding.flag.markGeneric();
	}

	/**
	 * Returns the existing child named by {@code name}, without creating it.
	 *
	 * @param name the raw name, or {@code null}.
	 *
	 * @return the child, {@code null} when no child answers to this name.
	 */
	ScanPath findChild(final String name) {
		if (children == null)
			return null;
		return children.get(name == null ? "" : name);
	}

	/**
	 * @return the unmodifiable children map, keyed by raw name.
	 */
	Map<String, ScanPath> getChildren() {
		// A read-only view, so children added later show through it.
		return children == null ? Map.of() : Collections.unmodifiableMap(children);
	}

	PathVerdict getFlag() {
		return flag;
	}

	/**
	 * Records the generation that reached this node; reaching it twice in one generation marks
	 * it generic.
	 */
	void setGeneration(final int current) {
		// A fresh node holds generation 0, so a first call with 0 already counts as a second
		// visit.
		if (generation == current)
			flag.markGeneric();
		generation = current;
	}

	/**
	 * @return the number of nodes of this subtree that have a verdict.
	 */
	int countFlaggedLeaves() {
		return countLeaves(true);
	}

	/**
	 * @return the number of nodes of this subtree that are generic.
	 */
	int countUnflaggedLeaves() {
		return countLeaves(false);
	}

	/**
	 * Counts the nodes of this subtree, this one included, that have a verdict when
	 * {@code counted} is set, or that are generic otherwise.
	 */
	private int countLeaves(final boolean counted) {
		// Inner nodes count too, not only leaves, and this node itself is included.
		int total = (counted ? flag.hasVerdict() : flag.isGeneric()) ? 1 : 0;
		if (children != null)
			for (final var child : children.values())
				total += child.countLeaves(counted);
		return total;
	}

	/**
	 * @return the sanitized name of this node.
	 */
	String getName() {
		return name;
	}

	/**
	 * @return the full path of this node: the encoded name of each node from the root.
	 */
	String getFullPath() {
		// Caching holds because parent and name are final. The root's path is "".
		if (cachedPath == null)
			cachedPath = (parent == null) ? "" : parent.getFullPath() + encodedName();
		return cachedPath;
	}

	/**
	 * @return this node's name encoded as one token of a full path.
	 */
	private String encodedName() {
		final var escaped = new StringBuilder(name.length() + 1);
		JsonPointerEscaper.appendToken(escaped, name);
		return escaped.toString();
	}

	@Override
	public String toString() {
		return "ScanPath";
	}
}
