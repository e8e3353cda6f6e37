/*
 * Stands in a connection tree for a connection that has settings but no live connection yet. It
 * reports the settings' name, id and restriction, has no parent, connection or tree node, and
 * shows one fixed text child. Callers set and clear the connecting flag; nothing in this class
 * reads it.
 */
package t3.utils.connlist;

import java.util.List;
import java.util.UUID;

import t3.model.RestrictionLevel;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;

public class ConnectingPlaceholder extends ColorableItem implements ChildrenProvider, ParentedNode {
	private final ConnectionSettings settings;
	/**
	 * Immutable one-element list, so every call to getChildItems returns the same placeholder row.
	 */
	private final List items = List.of(new TextItem("Connecting…"));
	private boolean connecting;

	public ConnectingPlaceholder(ConnectionSettings settings) {
		this.settings = settings;
	}

	public ConnectionSettings getSettings() {
		return this.settings;
	}

	public UUID getId() {
		return this.settings.getId();
	}

	public boolean isConnecting() {
		return this.connecting;
	}

	public void startConnecting() {
		this.connecting = true;
	}

	public void stopConnecting() {
		this.connecting = false;
	}

	@Override
	public ColorableItem getParentItem() {
		return null;
	}

	@Override
	public MongoServerConnection getConnection() {
		return null;
	}

	@Override
	public boolean isIndirectlyLocked() {
		return this.settings.isRestricted();
	}

	@Override
	public RestrictionLevel getRestrictionLevel() {
		// Locked is checked first, so settings that are both locked and restricted report LOCKED.
		if(this.settings.isLocked()) return RestrictionLevel.LOCKED;
		if(this.settings.isRestricted()) return RestrictionLevel.RESTRICTED;
		return RestrictionLevel.NONE;
	}

	@Override
	public ConnectionTreeNode getConnectionTreeNode() {
		return null;
	}

	@Override
	public String getName() {
		return this.settings.getName();
	}

	@Override
	public List getChildItems() {
		return this.items;
	}
}
