package app.utils.connman;

/**
 * Someone whose privileges say which collections they may reach (a database user).
 */
public interface CollectionAccessHolder {

	/** The holder's name. */
	String getName();

	/** Whether the holder's privileges name this database and collection exactly. */
	boolean hasCollectionAccess(String db, String col);
}
