package t3.utils.connlist;

import app.utils.connman.ConnectionSettings;
import t3.utils.connman.model.ServerEntry;

/**
 * A member of a replica set in the tree (below the connection's Replica Set Members item), shown as
 * "host:port (ROLE)". A direct connection or an IntelliShell can be opened on it.
 */
public class LazyLoader extends RevealTarget implements ParentedNode {

	private final ServerEntry member;
	private final String role;

	public LazyLoader(ServerEntry member, String role, ObjectFolderNode parent) {
		// The label is fixed at construction, e.g. "db1:27017 (PRIMARY)", so showing a changed
		// role needs a new node.
		super(member.getAddress() + " (" + role + ")", parent);
		this.member = member;
		this.role = role;
	}

	/** The member's address. */
	public ServerEntry getReplicaMember() {
		return member;
	}

	/** "host:port" of the member. */
	public String getAddress() {
		return member.getAddress();
	}

	/** PRIMARY, SECONDARY, ARBITER, ... */
	public String getRole() {
		return role;
	}

	/** A replica set member is a server, not data to export. */
	@Override
	public boolean isExcluded() {
		return true;
	}

	/** The settings of the replica set connection the member belongs to. */
	public ConnectionSettings getSettings() {
		// Null when the member has no connection above it.
		return getConnection() == null ? null : getConnection().getSettings();
	}
}
