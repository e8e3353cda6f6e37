package t3.utils.catalog.entry;

/**
 * An object of a database catalogue (a sequence, trigger, event ...) known by its name.
 */
public interface NamedEntry {

	/**
	 * The name is the only thing this interface asks of an entry.
	 */
	String getName();
}
