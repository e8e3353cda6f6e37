package t3.utils.connlist;

import java.util.List;

import app.utils.connman.MongoServerConnection;

/**
 * An item that belongs to a database (an index, a search index, ...). Subclasses that are built
 * without a parent tell their database through getCollection.
 */
public class ObjectNode extends RevealTarget {

	public ObjectNode() {
		// With no name and no parent, the parent walk finds no database, so such a subclass has to
		// override getCollection.
		super(null, null);
	}

	public ObjectNode(String name, ColorableItem parent) {
		super(name, parent);
	}

	/** The database of the item. */
	public DatabaseNode getCollection() {
		return getDatabaseNode();
	}

	@Override
	public MongoServerConnection getConnection() {
		DatabaseNode database = getCollection();
		// Falls back to the item's own lookup when no database is found above it.
		return database != null ? database.getConnection() : super.getConnection();
	}

	/** Indexes and the other objects of a database are not exported on their own. */
	@Override
	public boolean isExcluded() {
		return true;
	}

	@Override
	public boolean hasChildren() {
		// Follows getChildren, so a subclass that overrides getChildren needs nothing more here.
		return !getChildren().isEmpty();
	}

	/** Items below this one; none unless a subclass has some. */
	public List getChildren() {
		return List.of();
	}
}
