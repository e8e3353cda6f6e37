package t3.utils.connlist;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connlist.folders.ContainerNode;

/**
 * A named item under a parent item, which the tree can select and reveal (a collection, view,
 * function, bucket, ...).
 */
public class RevealTarget extends ColorableItem {

	private String name;
	private final ColorableItem parent;
	private boolean selected;

	public RevealTarget(String name, ColorableItem parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ColorableItem getParentItem() {
		return parent;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** The database the item is in; null above the databases. */
	public DatabaseNode getDatabaseNode() {
		// Starts from getParentNode(), not from this item, and the first database upwards wins.
		for (ColorableItem item = getParentNode(); item != null; item = item.getParentNode()) {
			if (item instanceof DatabaseNode database) {
				return database;
			}
		}
		return null;
	}

	public String getDatabaseName() {
		DatabaseNode database = getDatabaseNode();
		// Empty, never null, when there is no database above the item.
		return database == null ? "" : database.getName();
	}

	/** Whether an export leaves the item out (it holds no documents of its own); collections, views and buckets do not. */
	public boolean isExcluded() {
		return false;
	}

	/** True once the item's connection is closed (or it has none). */
	public boolean isDisposed() {
		// Looks the connection up again on each call.
		return getConnection() == null || getConnection().isClosed();
	}

	/** The name of the item above this one; null at the top. */
	public String getParentName() {
		// Uses the parent given at construction.
		return parent == null ? null : parent.getName();
	}

	/** Whether the item lists items below it; a plain item has none. */
	public boolean hasChildren() {
		return false;
	}

	/** The tooltip of the item; empty for none. */
	public StyledString getStyledToolTip() {
		return new StyledString();
	}

	/** Takes the item out of the folder it is listed in. */
	public void remove() {
		// A parent that is null or not a ContainerNode leaves the item where it is.
		if (parent instanceof ContainerNode<?> container) {
			container.removeItem(this);
		}
	}
}
