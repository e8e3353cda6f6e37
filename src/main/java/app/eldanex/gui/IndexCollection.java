package app.eldanex.gui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import t3.utils.connlist.DatabaseNode;

/**
 * The tree items copied in the connection tree and waiting to be pasted: databases, collections,
 * views, GridFS buckets, system collections or indexes. Each copy replaces the whole history.
 */
public class IndexCollection {
	public LinkedList<DatabaseNode> databases = new LinkedList<>();
	public List collections = new ArrayList();
	public List views = new ArrayList();
	public List buckets = new ArrayList();
	public List systemCollections = new ArrayList();
	public List indexes = new ArrayList();
	/** Databases were copied to be pasted on another server. */
	public boolean pending;
	public boolean readOnly;

	/** The copied indexes (IndexNode items). */
	public List getCopiedIndexes() {
		return indexes;
	}

	/** Forgets everything copied. */
	public void clear() {
		// Resets both flags too, so a cleared buffer is neither pending nor read-only.
		databases.clear();
		collections.clear();
		views.clear();
		buckets.clear();
		systemCollections.clear();
		indexes.clear();
		pending = false;
		readOnly = false;
	}

	public boolean isEmpty() {
		// The flags do not count: a buffer with only pending set is still empty.
		return databases.isEmpty() && collections.isEmpty() && views.isEmpty() && buckets.isEmpty()
				&& systemCollections.isEmpty() && indexes.isEmpty();
	}

	public boolean hasDatabases() {
		return !databases.isEmpty();
	}

	public boolean hasCollections() {
		return !collections.isEmpty();
	}

	public boolean hasViews() {
		return !views.isEmpty();
	}

	public boolean hasBuckets() {
		return !buckets.isEmpty();
	}

	public boolean hasSystemCollections() {
		return !systemCollections.isEmpty();
	}

	public boolean hasIndexes() {
		return !indexes.isEmpty();
	}

	/** Databases wait to be pasted on a server. */
	public boolean isOpen() {
		// Needs both the flag and at least one database; pending with an empty list is not open.
		return pending && hasDatabases();
	}

	/** Something waits to be pasted. */
	public boolean isReady() {
		return !isEmpty();
	}

	public boolean allowsTables() {
		return hasCollections();
	}

	public boolean allowsViews() {
		return hasViews();
	}

	public boolean allowsBuckets() {
		return hasBuckets();
	}

	public boolean allowsSystemCollections() {
		return hasSystemCollections();
	}

	/** What a Paste item would paste, e.g. "Collections" or "Database". */
	@Override
	public String toString() {
		// The first non-empty kind in this order names the buffer, so databases plus collections
		// read as databases only. Two collections give "Collections".
		if (hasDatabases()) {
			return plural("Database", databases.size());
		} else if (hasCollections()) {
			return plural("Collection", collections.size());
		} else if (hasViews()) {
			return plural("View", views.size());
		} else if (hasBuckets()) {
			return plural("Bucket", buckets.size());
		} else if (hasSystemCollections()) {
			return plural("System Collection", systemCollections.size());
		} else if (hasIndexes()) {
			// Index has an irregular plural, so plural() is not used.
			return indexes.size() == 1 ? "Index" : "Indexes";
		}
		// An empty buffer falls back to "Collections".
		return "Collections";
	}

	/**
	 * Adds "s" for any count other than 1, including 0.
	 */
	private static String plural(String noun, int count) {
		return count == 1 ? noun : noun + "s";
	}
}
