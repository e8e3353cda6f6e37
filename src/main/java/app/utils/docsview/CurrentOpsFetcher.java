/*
 * Fetches the server's in-progress operations and adds each one to a query result as a labelled
 * document attribute. A filter document is built first. It is then sent as a currentOp command on
 * admin, or, below server 3.2, as a find on the $cmd.sys.inprog pseudo-collection of one database.
 * A MongoException is logged to telemetry, and a formatted message is stored in the first slot of
 * the shared error array for the caller to read afterwards. The listener is tied to the request
 * handle before any reply is parsed, so it is set even when nothing comes back.
 */
package app.utils.docsview;

import com.google.common.collect.Lists;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;

import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.CurrentOpQuery;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import t3.utils.connman.version.ServerVersion;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import app.utils.hex.JsonDocumentReader;
import t3.utils.tasks.base.AbstractCommand;
import t3.utils.logging.TelemetryReporter;

public class CurrentOpsFetcher extends AbstractCommand {
	final boolean includeOwnOps;
	final String databaseName;
	final String[] errorHolder;
	final DocumentQueryResult listener;
	final RequestHandle query;
	final MongoServerConnection connection;
	final DocsController owner;
	final CurrentOpQuery filter;

	public CurrentOpsFetcher(DocsController controller, MongoServerConnection connection, CurrentOpQuery filter, boolean includeOwnOps, String databaseName, String[] errorHolder, DocumentQueryResult listener, RequestHandle query) {
		this.owner = controller;
		this.connection = connection;
		this.filter = filter;
		this.includeOwnOps = includeOwnOps;
		this.databaseName = databaseName;
		this.errorHolder = errorHolder;
		this.listener = listener;
		this.query = query;
	}

	@Override
	public void execute() {
		MongoClient client = connection.getClient();
		Document serverStatus = null;
		// With no filter, $all true asks for every operation, idle ones included; otherwise the
		// filter's map supplies the command fields.
		Document filterDoc = filter == null ? new Document("$all", true) : new Document(filter.toMap());
		// $ownOps is added only when it is requested and the server is 3.2.9 or newer; on older
		// servers the request is dropped without notice.
		if (includeOwnOps && connection.isAtLeast(ServerVersion.of(3,2,9)))
			filterDoc.put("$ownOps", true);
		try {
			// From 3.2 on, the filter fields are merged into a single currentOp command document
			// run against admin.
			if (connection.isAtLeast(ServerVersion.of(3,2))) {
				Document currentOp = new Document("currentOp", 1);
				currentOp.putAll(filterDoc);
				serverStatus = client.getDatabase("admin").runCommand(currentOp);
			} else {
				String currentDbName = databaseName;
				// Without a database name, the first name the server lists is used; if listing
				// throws a MongoException, the name stays null and the warning is only logged.
				if (currentDbName == null)
					try {
						currentDbName = Lists.newArrayList(client.listDatabaseNames()).get(0);
					} catch (MongoException e) {
						Logger.warn(e, "Failed to get database name");
					}
				serverStatus = owner.collectionFor(connection, currentDbName, "$cmd.sys.inprog").find(filterDoc).first();
			}
		} catch (MongoException e) {
			TelemetryReporter.INSTANCE.logFailedReadingCurrentOps(e);
			errorHolder[0] = owner.formatError(e.getMessage());
		}
		listener.setRequest(query);
		// A failed call or a reply without an inprog list adds nothing to the listener.
		if (serverStatus == null || !serverStatus.containsKey("inprog"))
			return;
		@SuppressWarnings("unchecked")
		List<Document> inProgress = serverStatus.getList("inprog", Document.class);
		if (inProgress == null)
			return;
		int index = 0;
		for (Document s : inProgress) {
			DocumentAttribute attr = JsonDocumentReader.fromDocument(s);
			// opid moves from the fields into the label.
			DocumentNode opid = attr.getChild("opid");
			attr.removeChildByName("opid");
			StringBuilder label = new StringBuilder();
			// Labels are numbered from 1 in reply order, so the second operation reads (2) {opid}
			// with its desc appended, using the opid node's string form.
			label.append("(").append(++index).append(") {").append(opid);
			if (attr.hasChild("desc"))
				label.append(" ").append(attr.getChild("desc").getValue().toString());
			label.append("}");
			attr.setName(label.toString());
			listener.add(attr);
		}
		// An errmsg in the reply wins over err and replaces any message stored earlier; entries
		// already added to the listener stay.
		if (serverStatus.containsKey("errmsg"))
			errorHolder[0] = owner.formatError(serverStatus.getString("errmsg"));
		else if (serverStatus.containsKey("err"))
			errorHolder[0] = owner.formatError(serverStatus.getString("err"));
	}
}
