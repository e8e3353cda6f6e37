package t3.utils.widgets;

/**
 * A view that works on one collection of a database.
 */
public interface CollectionContext {

	/**
	 * The database holding the collection.
	 */
	String getDatabaseName();

	/**
	 * The collection's name within that database.
	 */
	String getCollectionName();
}
