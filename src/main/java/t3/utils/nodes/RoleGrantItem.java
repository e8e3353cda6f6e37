package t3.utils.nodes;

import t3.utils.access.Role;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.RevealTarget;

/**
 * A role of a database in the connection tree, holding the role itself (its name and database) for
 * the actions that edit or remove it.
 */
public class RoleGrantItem extends RevealTarget {

	private Role grant;

	public RoleGrantItem(Role grant, ColorableItem parent) {
		// The item's name starts out as the role's name.
		super(grant.getName(), parent);
		this.grant = grant;
	}

	public Role getGrant() {
		return grant;
	}

	/** Holds the role's new definition, under its name. */
	public void setRole(Role role) {
		this.grant = role;
		// Keeps the item's name equal to the role's name after the role is replaced.
		setName(role.getName());
	}
}
