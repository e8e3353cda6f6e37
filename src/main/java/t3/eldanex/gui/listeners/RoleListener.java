package t3.eldanex.gui.listeners;

import java.util.List;

import t3.utils.access.UserInfo;

/**
 * Hears of the users that were added to, changed in or dropped from a database (registered with
 * the main window's extension registry for that database).
 */
public interface RoleListener {

	void onAdded(UserInfo user);

	void onUpdated(String name, UserInfo user);

	/**
	 * Takes the names of the dropped users, as an untyped list.
	 */
	void onRemoved(List names);
}
