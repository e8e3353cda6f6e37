package app.eldanex.gui;

import t3.utils.connlist.ColorableItem;

/**
 * Hands the connection tree's menus, shortcuts and copy/paste handler the state builders, one per
 * kind of node, that turn the current selection into {@link ConnectionOptions}.
 */
public class ServiceLocator {
	/**
	 * Each builder is made once with the locator, so every menu and handler shares the same
	 * instances.
	 */
	private final SelectionStateFactory connectionStates = new SelectionStateFactory();
	private final ValueMenuStateBuilder databaseStates = new ValueMenuStateBuilder();
	private final MenuStateBuilder collectionStates = new MenuStateBuilder();
	private final ActionFlagsFactory collectionFolderStates = new ActionFlagsFactory();
	private final SelectionStateResolver indexStates = new SelectionStateResolver();
	private final PrivilegeFlags otherNodeStates = new PrivilegeFlags();

	/** Connection and lazy-loader nodes. */
	public SelectionStateFactory getConnectionStates() {
		return connectionStates;
	}

	/** Database nodes. */
	public ValueMenuStateBuilder getDatabaseStates() {
		return databaseStates;
	}

	/** Collections, views, GridFS buckets and stored procedures. */
	public MenuStateBuilder getCollectionStates() {
		return collectionStates;
	}

	/** The collections, views, buckets and system collections folders. */
	public ActionFlagsFactory getCollectionFolderStates() {
		return collectionFolderStates;
	}

	/** Indexes and index folders. */
	public SelectionStateResolver getIndexStates() {
		return indexStates;
	}

	/** Stored functions, users and roles. */
	public PrivilegeFlags getOtherNodeStates() {
		return otherNodeStates;
	}

	/** The selected tree items all belong to one connection, so they can be copied together. */
	boolean hasPending(Object[] data) {
		// Both must hold: any item that is not a ColorableItem, or items from two connections,
		// give false.
		return Selection.of(data).allOfType(ColorableItem.class) && Selection.of(data).hasSingleConnection();
	}
}
