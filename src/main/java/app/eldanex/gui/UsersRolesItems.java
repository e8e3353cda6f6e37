package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The users and roles items of the Database menu; each is null when its tab is not licensed.
 */
final class UsersRolesItems {
	private final ActionMenuItem usersItem;
	private final ActionMenuItem rolesItem;

	/**
	 * Either item may be null when its tab is not licensed, so callers check before use.
	 */
	UsersRolesItems(ActionMenuItem usersItem, ActionMenuItem rolesItem) {
		this.usersItem = usersItem;
		this.rolesItem = rolesItem;
	}

	ActionMenuItem getUsersItem() {
		return usersItem;
	}

	ActionMenuItem getRolesItem() {
		return rolesItem;
	}
}
