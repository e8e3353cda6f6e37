package t3.utils.connlist;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Starred item at the top of the tree: a folder per connection holding its starred items.
 */
public class StarredItemsNode extends ColorableItem implements ChildrenProvider {

	/**
	 * Copy-on-write, so the folders can be iterated while others are added or removed; an iterator
	 * sees a snapshot.
	 */
	private final List<ConnectionFolder> folders = new CopyOnWriteArrayList<>();

	@Override
	public String getName() {
		return "Starred";
	}

	public void addFolder(ConnectionFolder folder) {
		folders.add(folder);
	}

	public void removeFolder(ConnectionFolder folder) {
		folders.remove(folder);
	}

	public List<ConnectionFolder> getFolders() {
		// The live list, not a copy, so changes made through it show in the tree.
		return folders;
	}

	@Override
	public List getChildItems() {
		return folders;
	}
}
