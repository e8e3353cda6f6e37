/*
 * Wraps a reschema target collection for the transfer screens. The connection's settings are
 * looked up by id on every call, so host, read-only state and status follow the current connection
 * list. The editable name starts as the collection name.
 */
package t3.eldanex.gui.model2;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.DisplayItem;

/**
 * A reschema target collection as an item of the transfer screens: its label, its connection's
 * server, and whether it is enabled and may be written to.
 */
public class ExportableCollection implements DisplayItem {

	private final CollectionOnConnection target;
	private boolean enabled = true;
	/**
	 * Starts as the collection name; setName changes only this value, not the target or
	 * getSelectionName.
	 */
	private String name;

	public ExportableCollection(CollectionOnConnection target) {
		this.target = target;
		this.name = target.getCollection();
	}

	public CollectionOnConnection getTarget() {
		return target;
	}

	private ConnectionSettings settings() {
		return MongoConnectionManager.getInstance().findConnection(target.getConnectionId());
	}

	@Override
	public String getDisplayName() {
		return target.getLabel();
	}

	public StyledString getStyledDisplayName() {
		return target.getStyledLabel();
	}

	/**
	 * Gives a message only when no connection with the target's id is found, otherwise null.
	 */
	public String getConnectionStatus() {
		return settings() == null ? "Connection no longer exists" : null;
	}

	public String getTargetDatabaseName() {
		return target.getDatabase();
	}

	public String getSelectionName() {
		return target.getCollection();
	}

	public String getConnectionHost() {
		ConnectionSettings settings = settings();
		return settings == null ? null : settings.getDisplayHost();
	}

	public String getConnectionPort() {
		return null;
	}

	public String getExtraInfo() {
		return null;
	}

	/**
	 * A target whose connection is gone counts as writable here.
	 */
	public boolean isReadOnly() {
		ConnectionSettings settings = settings();
		return settings != null && settings.isReadOnlyLocked();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
