/*
 * Wraps a vector search index entry as a list node under its IndexGroupNode. It takes its name
 * from the entry and its database and coloring from the owner. Equality and hashing use the
 * entry's name plus the owner, so two wrappers of different entry objects with the same name under
 * the same group are equal.
 */
package app.searchindex.ui;

import java.util.Objects;

import app.vectorsearch.VectorSearchIndexEntry;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ListItem;
import t3.utils.connlist.ObjectNode;

public class ItemWrapper extends ObjectNode implements ListItem {

	private final VectorSearchIndexEntry item;
	private final IndexGroupNode owner;

	public ItemWrapper(VectorSearchIndexEntry item, IndexGroupNode owner) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public String getName() {
		return item.getName();
	}

	public String getTitle() {
		return item.getName();
	}

	public VectorSearchIndexEntry getItem() {
		return item;
	}

	public IndexGroupNode getOwner() {
		return owner;
	}

	@Override
	public DatabaseNode getDatabase() {
		// Delegates to the owning group, so this needs a non-null owner.
		return owner.getDatabaseNode();
	}

	@Override
	public String toString() {
		return item.getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof ItemWrapper) {
			ItemWrapper other = (ItemWrapper) obj;
			return Objects.equals(this.item.getName(), other.item.getName())
					&& Objects.equals(this.owner, other.owner);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(item.getName(), owner);
	}

	@Override
	public ColorableItem getColorable() {
		// The owning group supplies the coloring for every item under it.
		return getOwner();
	}

}
