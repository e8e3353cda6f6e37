package t3.utils.connlist;

import java.util.Optional;

import app.utils.connman.Connection2;
import t3.utils.connlist.folders.ContainerNode;

/**
 * A collection in the tree (under Collections or System); with collection details shown, its
 * indexes are listed below it.
 */
public class CollectionNode extends RevealTarget {

	private IndexGroupNode indexGroup;

	public CollectionNode(String name, ContainerNode<?> parent) {
		super(name, parent);
	}

	public String getCollectionName() {
		return getName();
	}

	/** "database.collection". */
	public String getFullName() {
		return getDatabaseName() + "." + getName();
	}

	public void updateName(String newName) {
		setName(newName);
	}

	public IndexGroupNode getIndexGroup() {
		if (indexGroup == null) {
			indexGroup = new IndexGroupNode(this);
		}
		return indexGroup;
	}

	public boolean areIndexesLoaded() {
		Connection2 connection = getConnection();
		return connection != null && connection.areIndexesLoaded(getDatabaseName(), getName());
	}

	/** A further item shown below the collection's indexes; none for a plain collection. */
	public Optional<ColorableItem> getOptionalChild() {
		return Optional.empty();
	}

	/** True once the connection is closed. */
	public boolean isUnavailable() {
		Connection2 connection = getConnection();
		return connection == null || connection.isClosed();
	}

	/** The database of the collection. */
	public DatabaseNode getDatabase() {
		return getDatabaseNode();
	}
}
