package t3.utils.connlist;

import t3.utils.connlist.folders.FunctionsNode;

/**
 * A stored JavaScript function of a database in the tree.
 */
public class ProcedureNode extends RevealTarget {

	public ProcedureNode(String name, FunctionsNode parent) {
		super(name, parent);
	}

	/** Whether the item is a function of its database's Functions folder. */
	public boolean isStoredFunctions() {
		// The constructor only takes a FunctionsNode, so this is false only for a null parent.
		return getParentItem() instanceof FunctionsNode;
	}

	/** A function opens while its connection is open. */
	public boolean isOpenable() {
		// An item with no connection counts as closed.
		return getConnection() != null && !getConnection().isClosed();
	}

	/** A stored function can be copied while its connection is open. */
	public boolean isCopyable() {
		return getConnection() != null && !getConnection().isClosed();
	}

	/** The node stands for the users collection "system.users" of its database. */
	public boolean isSystemUsers() {
		return "system.users".equals(getName());
	}

	/** The node stands for the roles collection "system.roles" of its database. */
	public boolean isSystemRoles() {
		return "system.roles".equals(getName());
	}
}
