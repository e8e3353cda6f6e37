/*
 * Passes each ConnectionProvider call to McpRegistry, adding a fixed three-second limit on the
 * UI-thread query to every call that consults the connection tree. The registry is the only state
 * held.
 */
package t3.mcp.connection;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;

/**
 * {@link ConnectionProvider} that waits up to a fixed three seconds for the UI on each call.
 */
public class McpClientConfig implements ConnectionProvider
{
  /**
   * Bounds only the UI-thread query; in openConnection, the wait for the connection attempt itself
   * still uses the registry's own timeout, 60 seconds by default.
   */
  private static final Duration shortTimeout = Duration.ofSeconds(3);

  private final McpRegistry connections;

  public McpClientConfig( McpRegistry connections )
  {
    this.connections = connections;
  }

  @Override
  public List<ConnectionInfo> listConnections()
  {
    return connections.listConnectionsWithin( shortTimeout );
  }

  @Override
  public Optional<MongoServerConnection> getConnection( UUID connectionId )
  {
    return connections.getConnectionWithin( connectionId, shortTimeout );
  }

  @Override
  public Optional<MongoServerConnection> getConnectionByName( String name )
  {
    return connections.getConnectionByNameWithin( name, shortTimeout );
  }

  @Override
  public Optional<ConnectionSettings> findConnectionInfo( UUID connectionId )
  {
    // No timeout is passed here because the registry answers this from the saved connection list
    // without asking the UI thread.
    return connections.findConnectionInfo( connectionId );
  }

  @Override
  public ConnectResult openConnection( UUID connectionId )
  {
    return connections.openConnectionWithin( connectionId, shortTimeout );
  }
}
