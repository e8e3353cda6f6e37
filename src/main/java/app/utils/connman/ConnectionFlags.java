/*
 * Mutable holder for three boolean flags of a connection (enabled, read-only and tunnelled), all
 * false until set.
 */
package app.utils.connman;

public class ConnectionFlags {
	private boolean enabled;
	private boolean readOnly;
	private boolean tunnelled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setTunnelled(boolean tunnelled) {
		this.tunnelled = tunnelled;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isTunnelled() {
		return tunnelled;
	}

}
