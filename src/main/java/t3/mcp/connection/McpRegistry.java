package t3.mcp.connection;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.OpenConnectionsTreeView;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.gui.connection.ConnectionStringMasker;

/**
 * Exposes the running application's saved and open connections to the MCP layer.
 *
 * "Open connection" starts a connect on the UI thread and then waits for the
 * connection attempt to finish, up to the timeout. The connection itself may
 * still complete after that.
 */
public class McpRegistry implements ConnectionProvider
{
  /**
   * Volatile so the double-checked lock below never publishes a half-built instance to another
   * thread.
   */
  private static volatile McpRegistry instance;
  //how long to wait for a connection attempt to finish
  private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);
  //at most this many new connection attempts may run at once
  private static final int MAX_CONCURRENT_ATTEMPTS = 3;
  /**
   * Default bound on UI-thread reads for the plain interface methods.
   */
  private static final Duration SHORT_TIMEOUT = Duration.ofMillis(500);

  private final MongoConnectionManager connectionManager;
  private final OpenConnectionsTreeView connectionRegistry;
  private final Display display;
  private final Duration timeout;

  /** One in-flight connection attempt per connection UUID, so duplicate open requests join this attempt. */
  private final ConcurrentMap pendingAttempts = new ConcurrentHashMap<>();

  /** Permits for starting new connection attempts. */
  private final Semaphore attemptPermits = new Semaphore(MAX_CONCURRENT_ATTEMPTS);
  
  /**
   * getInstance uses this form, so the attempt wait is DEFAULT_TIMEOUT.
   */
  McpRegistry(MongoConnectionManager connectionManager,
              OpenConnectionsTreeView connectionRegistry,
              Display display)
  {
    this(connectionManager, connectionRegistry, display, DEFAULT_TIMEOUT);
  }

  /**
   * timeout bounds only the wait for a connection attempt; UI-thread reads use the query's own
   * timeout.
   */
  McpRegistry(MongoConnectionManager connectionManager,
              OpenConnectionsTreeView connectionRegistry,
              Display display,
              Duration timeout)
  {
    this.connectionManager = connectionManager;
    this.connectionRegistry = connectionRegistry;
    this.display = display;
    this.timeout = timeout;
  }

  /**
   * Returns the shared instance, creating it on first use.
   *
   * @return the shared McpRegistry
   */
  public static McpRegistry getInstance()
  {
    if( instance == null )
    {
      synchronized( McpRegistry.class )
      {
        if( instance == null )
        {
          // Resolved on the first call, so AppWindow must already exist by then.
          instance = new McpRegistry(
            MongoConnectionManager.getInstance(),
            AppWindow.getInstance().getTreeView(),
            Display.getDefault()
          );
        }
      }
    }

    return instance;
  }

  /**
   * Lists the visible saved connections with their names and open state.
   *
   * @return list of ConnectionInfo for each visible saved connection
   */
  @Override
  public List<ConnectionInfo> listConnections()
  {
    return collectConnectionInfos(ConnectionQuery.ofDefault(SHORT_TIMEOUT));
  }

  /**
   * As {@link #listConnections()}, but with a UI query that may take up to
   * {@code timeout}.
   */
  public List<ConnectionInfo> listConnectionsWithin(Duration timeout)
  {
    return collectConnectionInfos(ConnectionQuery.of(timeout));
  }

  private List<ConnectionInfo> collectConnectionInfos(ConnectionQuery query)
  {
    try
    {
      List<ConnectionSettings> saved = listVisibleConnections();
      // Open state for the whole list is read in one UI-thread pass rather than one per
      // connection.
      Set openIds = collectOpenConnectionIds(saved, query);
      
      return saved.stream()
        .map( c -> new ConnectionInfo( 
          c.getId(), 
          c.getName(), 
          openIds.contains( c.getId() ), 
          displayNameOf( c ) 
        ) )
        .toList();
    }
    //let the caller see that the open state couldn't be confirmed
    catch( ConnectionUnavailableException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      // Any other failure yields an empty list instead of propagating.
      Logger.error( e, "Failed to list connections for MCP" );
      return Collections.emptyList();
    }
  }

  /**
   * Gets a specific connection by UUID.
   *
   * @param connectionId the connection UUID
   * @return the Connection if found and open, empty otherwise
   */
  @Override
  public Optional<MongoServerConnection> getConnection(UUID connectionId)
  {
    // fetchConnection returns null when the connection isn't open or couldn't be confirmed.
    return Optional.ofNullable(fetchConnection(connectionId, ConnectionQuery.ofDefault(SHORT_TIMEOUT)));
  }

  /**
   * As {@link #getConnection(UUID)}, but with a UI query that may take up to
   * {@code timeout}.
   */
  public Optional<MongoServerConnection> getConnectionWithin(UUID connectionId, Duration timeout)
  {
    return Optional.ofNullable(fetchConnection(connectionId, ConnectionQuery.of(timeout)));
  }

  /**
   * Gets a specific connection by name.
   *
   * @param name the exact connection name
   * @return the Connection if found and open, empty otherwise
   */
  @Override
  public Optional<MongoServerConnection> getConnectionByName(String name)
  {
    return findOpenConnectionByName( name, ConnectionQuery.ofDefault(SHORT_TIMEOUT));
  }

  /**
   * As {@link #getConnectionByName(String)}, but with a UI query that may take
   * up to {@code timeout}.
   */
  public Optional<MongoServerConnection> getConnectionByNameWithin(String name, Duration timeout)
  {
    return findOpenConnectionByName(name, ConnectionQuery.of(timeout));
  }

  /** Finds the open connection with the given name, consulting the UI with the given query. */
  private Optional<MongoServerConnection> findOpenConnectionByName( String name, ConnectionQuery query )
  {
    // A null name matches nothing. Only the first saved connection with the name is looked up,
    // even if a later one of the same name is open.
    return findConnectionInfoMatching( c -> name != null && name.equals( c.getName() ) )
      .map( c -> fetchConnection( c.getId(), query ) );
  }

  /**
   * Finds the visible saved connection with the given UUID, whether it is open or not.
   *
   * @param connectionId the connection UUID
   * @return the saved ConnectionSettings if found, empty otherwise
   */
  @Override
  public Optional<ConnectionSettings> findConnectionInfo(UUID connectionId)
  {
    // A null id throws inside the stream, which is caught below and gives empty.
    return findConnectionInfoMatching(c -> connectionId.equals(c.getId()));
  }

  /** Returns the first visible saved connection matching the given predicate. */
  private Optional<ConnectionSettings> findConnectionInfoMatching( Predicate<ConnectionSettings> predicate )
  {
    try
    {
      return listVisibleConnections().stream()
        .filter( predicate )
        .findFirst();
    }
    catch( Exception e )
    {
      Logger.error( e, "Failed to find connection for MCP" );
      return Optional.empty();
    }
  }

  /** The saved connections exposed to MCP, excluding temporary ones. */
  private List<ConnectionSettings> listVisibleConnections()
  {
    return connectionManager.getSavedConnections().stream()
      .filter( c -> !c.isTemporary() )
      .toList();
  }

  /**
   * Opens a connection unless it is already open, waiting for the connection
   * attempt to finish up to the timeout.
   * 
   * @param connectionId the connection UUID
   * @return ConnectResult describing the outcome
   */
  @Override
  public ConnectResult openConnection(UUID connectionId)
  {
    return openConnectionInternal(connectionId, ConnectionQuery.ofDefault(SHORT_TIMEOUT));
  }

  /**
   * The given duration bounds only the already-open check; the attempt itself still waits up to
   * this instance's timeout.
   */
  public ConnectResult openConnectionWithin(UUID connectionId, Duration codeCompletionTimeout)
  {
    return openConnectionInternal(connectionId, ConnectionQuery.of(codeCompletionTimeout));
  }

  private ConnectResult openConnectionInternal(UUID connectionId, ConnectionQuery query)
  {
    // Unknown or hidden ids are rejected before the UI is touched.
    Optional<ConnectionSettings> connectionInfo = findConnectionInfo(connectionId);
    if( connectionInfo.isEmpty() )
    {
      return new ConnectResult(false, "Connection not found: " + connectionId);
    }
    String connectionName = connectionInfo.get().getName();
    
    // A check that times out and only warns reads as not open, so an attempt follows.
    if( isAlreadyOpen(connectionId, query) )
    {
      return new ConnectResult(true, "Connection '" + connectionName + "' is already open");
    } 
    else
    {
      return attemptConnection(connectionId, connectionName);
    }
  }
  
  /** Whether a live connection for the UUID is already held in the connection tree. */
  private boolean isAlreadyOpen(UUID connectionId, ConnectionQuery query)
  { 
    return fetchConnection(connectionId, query)!=null;
  }
  
  /**
   * Makes exactly one connection attempt for the UUID. Concurrent callers for the same UUID join
   * the in-flight attempt rather than starting another.
   */
  private ConnectResult attemptConnection( UUID connectionId, String connectionName )
  {
    // Registered before the permit check so a concurrent caller for the same id joins it rather
    // than starting its own.
    CompletableFuture future = new CompletableFuture<>();
    
    // join an attempt already in progress for this connection
    CompletableFuture existingAttempt = (CompletableFuture)
        pendingAttempts.putIfAbsent( connectionId, future );
    if( existingAttempt != null )
    {
      // Joiners take no permit and wait a full timeout measured from their own call.
      return awaitConnectionAttempt( existingAttempt, connectionName );
    }
    // Require permission to begin a new attempt (an attempt already
    // in progress was joined above and doesn't consume a permit).
    if( !attemptPermits.tryAcquire() )
    {
      ConnectResult rejected = new ConnectResult( false,
          "Too many concurrent connection attempts. Please wait and retry." );
      // Completed before removal so a caller that joined in between gets this rejection instead of
      // waiting out its timeout.
      future.complete( rejected );
      // The two-argument remove deletes only this caller's future, never a newer attempt's.
      pendingAttempts.remove( connectionId, future );
      return rejected;
    }

    try
    {
      // Only schedules the connect; the get below is what bounds this call.
      startConnectionOnUiThread( connectionId, connectionName, future );
      return (ConnectResult)future.get( timeout.toMillis(), TimeUnit.MILLISECONDS );
    }
    catch( TimeoutException e )
    {
      ConnectResult timedOut = new ConnectResult( false,
          "Connection timed out for '" + connectionName + "' (" + timeout.toSeconds()
              + "s). The connection may require authentication or an SSH tunnel." );
      // Completing the shared future releases joiners at once. If the scheduled connect finishes
      // later, its complete() has no effect.
      future.complete( timedOut );
      return timedOut;
    }
    catch( ExecutionException e )
    {
      String causeMessage = (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
      return new ConnectResult( false,
          "Connection failed for '" + connectionName + "': " + causeMessage );
    }
    catch( InterruptedException e )
    {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      return new ConnectResult( false,
          "Connection interrupted for '" + connectionName + "'" );
    }
    finally
    {
      // Runs on every path after the permit was taken, including timeout, so a later call starts a
      // fresh attempt.
      attemptPermits.release();
      pendingAttempts.remove( connectionId, future );
    }
  }

  /** Waits for an in-flight connection attempt started on behalf of another caller. */
  private ConnectResult awaitConnectionAttempt( CompletableFuture future, String connectionName )
  {
    try
    {
      return (ConnectResult)future.get( timeout.toMillis(), TimeUnit.MILLISECONDS );
    }
    catch( TimeoutException e )
    {
      return new ConnectResult( false,
          "Connection attempt timed out for '" + connectionName + "'" );
    }
    catch( ExecutionException e )
    {
      String causeMessage = (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
      return new ConnectResult( false,
          "Connection failed for '" + connectionName + "': " + causeMessage );
    }
    catch( InterruptedException e )
    {
      Thread.currentThread().interrupt();
      return new ConnectResult( false,
          "Connection interrupted for '" + connectionName + "'" );
    }
  }

  /** Initiates the (async, UI-thread) connection attempt, completing the future on outcome. */
  private void startConnectionOnUiThread( UUID c, String name, CompletableFuture attempt )
  {
    // Every branch completes the future, so the waiter never sits out the full timeout for lack of
    // a display.
    if(display!=null && !display.isDisposed())
    {
      try
      {
        display.asyncExec(() -> {
          try
          {
            MongoServerConnection connection = AppWindow.getInstance().getMongoApp().openConnection(c,true);
            // null from connect means the attempt was cancelled or failed.
            if( connection!=null )
            {
              attempt.complete(new ConnectResult(true, "Successfully connected to '" + name + "'"));
            } 
            else
            {
              attempt.complete(new ConnectResult(false, "Failed to connect to '" + name + "'. Connection was cancelled or failed."));
            }
          } 
          catch( Exception e )
          {
            Logger.error(e, "Failed to connect to {} via UI thread", c);
            attempt.complete(new ConnectResult(false, "Failed to connect to '" + name + "': " + e.getMessage()));
          }
        });
      } 
      catch( SWTException e )
      {
        // asyncExec throws SWTException if the display was disposed between the check above and
        // the call.
        Logger.warn("Display disposed while initiating connection for {}", c);
        attempt.complete(new ConnectResult(false, "Display disposed during connection attempt"));
      }
    } 
    else
    {
      attempt.complete(new ConnectResult(false, "Display not available"));
    }
  }

  /**
   * Returns the display name for a connection, or "unknown" if it is empty.
   * Delegates to {@link ConnectionStringMasker}.
   */
  private String displayNameOf( ConnectionSettings connection )
  {
    String name = ConnectionStringMasker.hostList( connection );
    return name.isEmpty() ? "unknown" : name;
  }

  /**
   * Finds which of the given saved connections are open in the connection tree.
   * UI access occurs on the SWT UI thread. Returns an empty set on failure.
   */
  private Set<UUID> collectOpenConnectionIds( List<ConnectionSettings> connections, ConnectionQuery query )
  {
    // Starts empty so a read that never runs yields no open ids.
    AtomicReference<Set<UUID>> result = new AtomicReference<>(Collections.emptySet());
    CountDownLatch done = new CountDownLatch(1);

    if(!runOnUiThread(() -> result.set(findRegisteredIds(connections)), done))
    {
      failOrWarn(query, "Display unavailable; cannot confirm open connections");
      return Collections.emptySet();
    }

    // After a timeout that only warns, whatever the UI thread has set so far is returned.
    awaitUiResult(done, query, "Could not confirm open connections in time (UI busy) — please retry.");
    return result.get();
  }

  /** Of the given connections, returns the UUIDs of those open in the connection tree. */
  private Set<UUID> findRegisteredIds( List<ConnectionSettings> connections )
  {
    Set<UUID> ids = new HashSet<>();
    for( ConnectionSettings connection : connections )
    {
      if(connectionRegistry.findConnection( connection.getId())!=null)
      {
        ids.add(connection.getId());
      }
    }
    return ids;
  }

  /**
   * Fetches the open connection for a connection UUID from the connection tree.
   * UI access occurs on the SWT UI thread.
   */
  private MongoServerConnection fetchConnection( UUID connectionId, ConnectionQuery query )
  {
    AtomicReference<MongoServerConnection> result = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);

    if(!runOnUiThread(() -> result.set( ( connectionRegistry.findConnection(connectionId))), done))
    {
      failOrWarn(query, "Display unavailable; cannot confirm connection status: " + connectionId);
      return null;
    }

    awaitUiResult(done, query,
        "Could not confirm connection status in time (UI busy) — please retry: "+connectionId);
    return result.get();
  }

  /**
   * Runs the given code on the SWT UI thread, counting down the latch when done. Returns false
   * (without throwing) if the display is unavailable.
   */
  private boolean runOnUiThread( Runnable action, CountDownLatch done )
  {
    // Checked first; asyncExec on a disposed display throws.
    if(display==null || display.isDisposed())
    {
      return false;
    }

    try
    {
      // asyncExec rather than syncExec, so the caller's wait is bounded by the latch timeout.
      // Called from the UI thread itself, the wait always times out, because the queued work can't
      // run until the caller returns.
      display.asyncExec(() -> {
        try
        {
          action.run();
        }
        finally
        {
          // In finally so the waiter is released even if the action throws.
          done.countDown();
        }
      });
      return true;
    }
    catch( SWTException e )
    {
      return false;
    }
  }

  /** Waits for UI-thread work, failing or warning if it does not complete in time. */
  private void awaitUiResult( CountDownLatch done, ConnectionQuery query, String failMessage )
  {
    try
    {
      // Bounded by the query's timeout, for example 500 ms for the default queries.
      boolean completedInTime = done.await(query.getTimeout().toMillis(), TimeUnit.MILLISECONDS);
      if(!completedInTime)
      {
        failOrWarn(query, failMessage);
      }
    }
    catch( InterruptedException e )
    {
      Thread.currentThread().interrupt();
      failOrWarn(query, failMessage);
    }
  }

  /**
   * On an unconfirmed (timed-out or unavailable) read: throws if the query asks for it,
   * otherwise logs a warning.
   */
  private void failOrWarn( ConnectionQuery query, String message )
  {
    // Throws only when the query asks for it; otherwise the caller goes on with a possibly empty
    // or stale result.
    if(query.shouldThrow())
    {
      throw new ConnectionUnavailableException(message);
    }
    Logger.warn( message );
  }

}
