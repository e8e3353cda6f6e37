/*
 * Lists a database's stored functions by reading only the _id of each document in its system.js
 * collection and returning the names sorted. The inherited load or reload calls readNames, then
 * create turns each name into a ProcedureNode under this folder.
 */
package t3.utils.connlist.folders;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ProcedureNode;

/**
 * The stored JavaScript functions of a database (its system.js collection).
 */
public class FunctionsNode extends LoadingContainerNode<ProcedureNode> {

	public FunctionsNode(DatabaseNode database) {
		super("Functions", database);
	}

	@Override
	protected List<String> readNames() {
		List<String> names = new ArrayList<>();
		for (Document function : getConnection().getDatabase(getDatabaseName()).getCollection("system.js")
				.find().projection(new Document("_id", 1))) {
			// String.valueOf gives the text of a non-string _id, so an ObjectId or a number still
			// yields a name.
			names.add(String.valueOf(function.get("_id")));
		}
		names.sort(null);
		return names;
	}

	@Override
	protected ProcedureNode create(String itemName) {
		return new ProcedureNode(itemName, this);
	}
}
