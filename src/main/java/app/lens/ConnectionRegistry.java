package app.lens;

import java.util.Optional;
import java.util.UUID;

import app.session.AccessManager;
import app.utils.connman.ConnectionSettings;

/**
 * Resolves access-manager connection ids to server connections.
 */
final class ConnectionRegistry {

	private ConnectionRegistry() {
	}

	/**
	 * Resolves an access-manager connection id to the server's connection.
	 *
	 * @param connectionId the access-manager connection id referenced by a collection endpoint.
	 * @return the connection, or empty when Access Manager doesn't know it.
	 */
	static Optional findConnection(final UUID connectionId) {
		// The result is empty when Access Manager has no connection for the id; otherwise the
		// connection is mapped.
		return AccessManager.getInstance()
				.findConnection(connectionId)
				.map(ConnectionRegistry::toConnection);
	}

	/** Maps an access-manager connection to the server's connection. The id is {@code null} when
	 * the connection has none. */
	static SourceConnection toConnection(final ConnectionSettings connection) {
		final UUID connectionId = connection.accessManagerId();
		// The first value is the access-manager id as text, or null. The second is the
		// connection's own id.
		return new SourceConnection
		(
				(connectionId == null) ? null : connectionId.toString(),
				connection.getId().toString()
		);
	}
}
