package t3.utils.connlist.folders;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;

/**
 * A folder of a database in the connection tree (Collections, Views, GridFS Buckets, ...). Its
 * items are built from what the connection has cached for the database.
 */
public class ContainerNode<T extends ColorableItem> extends ColorableItem implements Iterable<T> {

	private final String name;
	private final DatabaseNode database;
	/**
	 * Copy-on-write, so the tree can walk the items while a background load replaces them.
	 */
	protected final List<T> items = new CopyOnWriteArrayList<>();

	public ContainerNode(String name, DatabaseNode database) {
		this.name = name;
		this.database = database;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ColorableItem getParentItem() {
		return database;
	}

	public DatabaseNode getDatabaseNode() {
		return database;
	}

	public String getDatabaseName() {
		// Needs a database; a folder built with a null database throws here.
		return database.getName();
	}

	public List<T> getItems() {
		// The live list, not a copy.
		return items;
	}

	public List<T> getChildren() {
		return items;
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	public DatabaseNode getDatabase() {
		return database;
	}

	/** Whether the folder's items are known; a folder filled as it is built always is. */
	public boolean isLoaded() {
		return true;
	}

	/** Rebuilds the items; a folder filled as it is built has nothing to read again. */
	public void reload() {
	}

	public void addItem(T item) {
		// An item equal to one already listed is skipped.
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	public void removeItem(ColorableItem item) {
		items.remove(item);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Sets the items to the given names, keeping the item objects of names that stay (so the tree
	 * keeps their selection and expansion).
	 */
	protected void setNames(List<String> names, Function<String, T> factory) {
		List<T> next = new ArrayList<>();
		for (String n : names) {
			// Each name scans all current items, so 100 names over 100 items is up to 10,000
			// checks.
			T existing = items.stream().filter(i -> i.getName().equals(n)).findFirst().orElse(null);
			next.add(existing != null ? existing : factory.apply(n));
		}
		// Items whose names are not in names are dropped, and the new order follows names.
		items.clear();
		items.addAll(next);
	}

	/** The listed item of the given name; null when the folder has none. */
	public RevealTarget findNode(Object itemName) {
		// Takes an Object, matched with equals against each name; only RevealTarget items count.
		return (RevealTarget) items.stream().filter(i -> i instanceof RevealTarget && i.getName().equals(itemName)).findFirst().orElse(null);
	}

	/** The item of the folder with that name; null when there is none. */
	public T findChild(String itemName) {
		return items.stream().filter(i -> i.getName().equals(itemName)).findFirst().orElse(null);
	}

	/** Whether the named item is in the folder. */
	public boolean contains(String itemName) {
		return items.stream().anyMatch(i -> i.getName().equals(itemName));
	}

	/** A plain named item of this folder. */
	protected RevealTarget item(String itemName) {
		// The item is not added to the folder; the caller adds it.
		return new RevealTarget(itemName, this);
	}
}
