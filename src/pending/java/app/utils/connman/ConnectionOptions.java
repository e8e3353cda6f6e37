/*
 * Holds an enabled flag and a connection target; both are set once in the constructor and are only
 * read after that.
 */
package app.utils.connman;

public class ConnectionOptions {
  private final boolean enabled;
  private final ConnectionTarget target;

  public ConnectionOptions(boolean enabled, ConnectionTarget target) {
    this.enabled = enabled;
    this.target = target;
  }

  public boolean getEnabled() { return enabled; }
  public ConnectionTarget getTarget() { return target; }
}
