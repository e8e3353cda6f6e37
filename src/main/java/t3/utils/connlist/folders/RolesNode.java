/*
 * Lists a database's roles by running rolesInfo on it and collecting each returned role name in
 * sorted order. create wraps each name in a RoleGrantItem for a Role of that name in this folder's
 * database.
 */
package t3.utils.connlist.folders;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.access.Role;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.nodes.RoleGrantItem;

/**
 * The roles defined in a database (without the built-in ones).
 */
public class RolesNode extends LoadingContainerNode<RevealTarget> {

	public RolesNode(DatabaseNode database) {
		super("Roles", database);
	}

	@Override
	protected List<String> readNames() {
		Document reply = getConnection().getDatabase(getDatabaseName()).runCommand(new Document("rolesInfo", 1));
		List<String> names = new ArrayList<>();
		// A reply with no roles array falls back to the empty list, so the folder comes out empty
		// instead of failing.
		for (Document role : reply.getList("roles", Document.class, List.of())) {
			names.add(role.getString("role"));
		}
		names.sort(null);
		return names;
	}

	@Override
	protected RevealTarget create(String itemName) {
		return new RoleGrantItem(new Role(itemName, getDatabaseName()), this);
	}
}
