package app.share.credentials.ui;

import app.utils.connman.ConnectionDescriptor;

/**
 * What of a connection's saved credentials goes along when the connection is shared: nothing, the
 * user name, or the user name and the password. {@link #apply} marks a connection with the mode;
 * the share request reads it from there.
 */
public enum ConnectionCopyMode
{
  /**
   * The text is what the combo shows. The two flags say whether the user name and the password are
   * copied.
   */
  DO_NOT_COPY( "Do not copy the user name or password", false, false ),
  COPY_USERNAME( "Copy the user name only", true, false ),
  COPY_USERNAME_AND_PASSWORD( "Copy the user name and password", true, true );

  private final String connectionDisplayString;
  private final boolean username;
  private final boolean password;

  ConnectionCopyMode( String connectionDisplayString, boolean username, boolean password )
  {
    this.connectionDisplayString = connectionDisplayString;
    this.username = username;
    this.password = password;
  }

  /** The choice as the share dialog offers it. */
  public String getConnectionDisplayString()
  {
    return connectionDisplayString;
  }

  /** Marks the connection: sharing it copies what this mode says. */
  public void apply( ConnectionDescriptor connection )
  {
    // The mode is stored on the descriptor itself. Sharing reads it from there, so this must run
    // before the share request is built.
    connection.setCopyMode( this );
  }

  public boolean copiesUsername()
  {
    return username;
  }

  public boolean copiesPassword()
  {
    return password;
  }
}
