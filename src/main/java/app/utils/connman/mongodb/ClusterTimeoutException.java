package app.utils.connman.mongodb;

import com.mongodb.MongoTimeoutException;
import com.mongodb.connection.ClusterDescription;

/**
 * A server selection that timed out while connecting, with the client's view of the servers at
 * that moment (the driver's own timeout has it in its message only): the connection error text
 * lists each server with its state or error.
 */
public class ClusterTimeoutException extends MongoTimeoutException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient: this is not serialized and is null after deserialization.
	 */
	private final transient ClusterDescription clusterDescription;

	public ClusterTimeoutException(MongoTimeoutException timeout, ClusterDescription clusterDescription) {
		// Keeps the driver's message and chains its exception as the cause.
		super(timeout.getMessage(), timeout);
		this.clusterDescription = clusterDescription;
	}

	public ClusterDescription getClusterDescription() {
		return clusterDescription;
	}
}
