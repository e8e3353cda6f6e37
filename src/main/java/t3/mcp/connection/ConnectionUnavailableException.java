package t3.mcp.connection;

/** Thrown when it couldn't be confirmed in time whether a connection is open (for example,
 * the UI thread was busy) and the query requires an answer. */
public class ConnectionUnavailableException extends RuntimeException
{
  /**
   * Unchecked, so it passes through interface methods that declare no exceptions.
   */
  public ConnectionUnavailableException( String message )
  {
    super( message );
  }
}
