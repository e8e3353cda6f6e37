package t3.model;

/**
 * Where imported data goes, named within its parent (a database within its connection, a
 * collection within its database).
 */
public interface DataTarget {

	/**
	 * The name within the parent only, not the whole path.
	 */
	String getName();

	/** The target this one lies in; its name is empty at the top. */
	DataTarget getParent();

	/** The parent's path and this target's name, joined with a slash. */
	String getPath();
}
