package app.utils.connman;

/**
 * Where managed connections come from (an Access Manager project): whether a connection is one of
 * its own.
 */
public interface ManagedConnectionSource {

	/**
	 * True when the settings belong to this source.
	 */
	boolean matches(ConnectionSettings settings);
}
