package t3.mcp.connection;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;

/**
 * Read and open operations for saved connections.
 */
public interface ConnectionProvider
{
  /** Lists all saved connections with their open/active state. */
  List<ConnectionInfo> listConnections();

  /** Gets an open connection by its UUID. */
  Optional<MongoServerConnection> getConnection( UUID connectionId );

  /** Gets an open connection by its name. */
  Optional<MongoServerConnection> getConnectionByName( String name );

  /** Finds the saved connection, regardless of whether it is open, by connection id. */
  Optional<ConnectionSettings> findConnectionInfo( UUID connectionId );

  /** Opens the connection if not already open, and reports the outcome. */
  ConnectResult openConnection( UUID connectionId );

  /** Whether the connection is currently open. */
  default boolean isConnected( UUID connectionId )
  {
    // False when no open connection is found, including a lookup that times out and only warns;
    // otherwise MongoServerConnection decides whether it is connected.
    return getConnection( connectionId ).map( MongoServerConnection::isConnected ).orElse( false );
  }
}
