package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.ClusterType;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.model.ServerEntry;

/**
 * An item the transfer screens list (a source, a target): what they show for it, and whether it
 * may be written to.
 */
public interface DisplayItem {

	String getDisplayName();

	/**
	 * Items can be written to unless an implementation overrides this.
	 */
	default boolean isReadOnly() {
		return false;
	}

	/** The name with the styles of its parts. */
	default StyledString getStyledDisplayName() {
		return new StyledString(getDisplayName());
	}

	/*
	 * The columns of the lists: the state of the item's connection, the database and collection
	 * written to, the connection's server and anything else to note; null where the item has none.
	 */
	default String getConnectionStatus() {
		return null;
	}

	default String getTargetDatabaseName() {
		return null;
	}

	default String getSelectionName() {
		return null;
	}

	default String getConnectionHost() {
		return null;
	}

	default String getConnectionPort() {
		return null;
	}

	default String getExtraInfo() {
		return null;
	}

	/** The host of a standalone server, else the servers as the connection shows them; null without a connection. */
	default String connectionHost(ConnectionSettings connection) {
		if (connection == null) {
			return null;
		}
		// A standalone server gives just its host; other kinds of cluster give their display host,
		// which already names the servers.
		return connection.getClusterType() == ClusterType.STANDALONE ? connection.getStandaloneAddress().getHost()
				: connection.getDisplayHost();
	}

	/** The port of a standalone server (the other kinds name theirs with the hosts); null without a connection. */
	default String connectionPort(ConnectionSettings connection) {
		// Only a standalone server has a port of its own, e.g. a port of 27017 gives "27017"; for
		// other kinds this is null.
		if (connection == null || connection.getClusterType() != ClusterType.STANDALONE) {
			return null;
		}
		ServerEntry server = connection.getStandaloneAddress();
		return String.valueOf(server.getPort());
	}
}
