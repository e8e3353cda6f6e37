package t3.utils.connlist;

import t3.utils.access.UserInfo;
import t3.utils.connlist.folders.UsersNode;

/**
 * A user of a database, under the database's Users folder.
 */
public class UserNode extends RevealTarget {

	private UserInfo definition;

	public UserNode(String name, UsersNode parent) {
		super(name, parent);
	}

	/** The item of a user just created or changed; it adds itself to the folder. */
	public UserNode(UserInfo user, UsersNode parent) {
		super(user.getName(), parent);
		this.definition = user;
		// The item is already in the folder once built, so callers need not add it.
		parent.addItem(this);
	}

	/** The user; for a user listed by name only, one of that name in this database. */
	public UserInfo getDefinition() {
		if (definition == null) {
			// Built on first use and then kept.
			definition = new UserInfo(getName(), getDatabaseName());
		}
		return definition;
	}

	public String getDatabaseName() {
		// The parent is always a UsersNode, since both constructors require one.
		return ((UsersNode) getParentItem()).getDatabaseName();
	}
}
