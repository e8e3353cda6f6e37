package app.utils.connman;

import java.util.UUID;

/**
 * An open connection made from a ConnectionDescriptor, as the connection manager hands it out.
 */
public interface DatabaseConnection extends AutoCloseable {

	UUID getId();

	ConnectionDescriptor getDescriptor();

	boolean isConnected();

	/**
	 * Narrowed from AutoCloseable: close throws no checked exception.
	 */
	@Override
	void close();
}
