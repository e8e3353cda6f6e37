/*
 * Lists a database's users by running usersInfo on it and collecting each returned user name,
 * sorted. create makes a UserNode under this folder for each name.
 */
package t3.utils.connlist.folders;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.connlist.UserNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;

/**
 * The users defined in a database.
 */
public class UsersNode extends LoadingContainerNode<RevealTarget> {

	public UsersNode(DatabaseNode database) {
		super("Users", database);
	}

	@Override
	protected List<String> readNames() {
		Document reply = getConnection().getDatabase(getDatabaseName()).runCommand(new Document("usersInfo", 1));
		List<String> names = new ArrayList<>();
		// A reply with no users array falls back to the empty list, so the folder is left empty.
		for (Document user : reply.getList("users", Document.class, List.of())) {
			names.add(user.getString("user"));
		}
		names.sort(null);
		return names;
	}

	@Override
	protected RevealTarget create(String itemName) {
		return new UserNode(itemName, this);
	}
}
