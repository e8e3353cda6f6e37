package t3.utils.connlist;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.mongodb.connection.ServerDescription;

import app.utils.connman.MongoServerConnection;
import t3.utils.connman.model.ServerEntry;

/**
 * The members of a replica set below its connection item, each shown with its current role
 * (PRIMARY, SECONDARY, ...); the connection tells when the roles change.
 */
public class ObjectFolderNode extends ColorableItem {

	private final ConnectionTreeNode parent;

	public ObjectFolderNode(ConnectionTreeNode parent) {
		this.parent = parent;
	}

	@Override
	public String getName() {
		return "Replica Set Members";
	}

	@Override
	public ColorableItem getParentItem() {
		return parent;
	}

	/** One item per member the driver knows of, "host:port (ROLE)". */
	public List<LazyLoader> getItems() {
		MongoServerConnection connection = getConnection();
		// Sorted by item name, so the list order does not follow the order in which the driver
		// lists the servers.
		return connection.getClient().getClusterDescription().getServerDescriptions().stream()
				.map(server -> new LazyLoader(new ServerEntry(server.getAddress().getHost(), server.getAddress().getPort()), role(server), this))
				.sorted(Comparator.comparing(LazyLoader::getName))
				.collect(Collectors.toList());
	}

	private static String role(ServerDescription server) {
		// Any other server type shows its enum name as it stands, for example REPLICA_SET_ARBITER
		// or UNKNOWN.
		return server.isPrimary() ? "PRIMARY" : server.isSecondary() ? "SECONDARY" : server.getType().name();
	}
}
