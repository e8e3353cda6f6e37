/*
 * Keeps the indexes listed under one collection in a list that can be read while it changes, plus
 * a flag for showing hidden indexes. The collection is its parent, and the database is reached
 * through it.
 */
package t3.utils.connlist;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Indexes item below a collection; building an IndexNode adds it here.
 */
public class IndexGroupNode extends ColorableItem {

	private final CollectionNode collection;
	/**
	 * Copy-on-write, so readers can iterate while indexes are added or cleared; addIndex keeps
	 * duplicates as given.
	 */
	private final List<IndexNode> indexes = new CopyOnWriteArrayList<>();
	private boolean showHidden = true;

	public IndexGroupNode(CollectionNode collection) {
		this.collection = collection;
	}

	@Override
	public String getName() {
		return "Indexes";
	}

	@Override
	public ColorableItem getParentItem() {
		return collection;
	}

	public CollectionNode getCollectionNode() {
		return collection;
	}

	/** The database of the collection. */
	public DatabaseNode getDatabase() {
		return collection.getDatabaseNode();
	}

	/** Whether hidden indexes are listed. */
	public boolean getIndexOptions() {
		return showHidden;
	}

	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}

	public void addIndex(IndexNode index) {
		indexes.add(index);
	}

	public List<IndexNode> getIndexes() {
		return indexes;
	}

	public int getIndexCount() {
		return indexes.size();
	}

	public void clear() {
		indexes.clear();
	}
}
