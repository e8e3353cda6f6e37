package t3.eldanex.gui.roles;

import t3.utils.access.Role;

/** The role a link of a role section currently points to. */
class LinkedRoleHolder {

	/**
	 * Null until a role is set, and again whenever null is set.
	 */
	private Role item;

	Role getItem() {
		return item;
	}

	void setItem(Role item) {
		this.item = item;
	}
}
