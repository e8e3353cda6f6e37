package app.utils.connman;

/**
 * The server topology a MongoDB connection points at. The constant names are stored as they are
 * ("CIconnType").
 */
public enum ClusterType {
	/**
	 * Names are stored as they are, so renaming a constant breaks saved connections.
	 */
	STANDALONE,
	REPLICA_SET,
	SHARDED_CLUSTER,
	DNS_SEEDLIST;

	public static final ClusterType DEFAULT = STANDALONE;

	public boolean isStandalone() {
		return this == STANDALONE;
	}

	public boolean isReplicaSet() {
		return this == REPLICA_SET;
	}

	public boolean isShardedCluster() {
		return this == SHARDED_CLUSTER;
	}

	public boolean isDNSSeedlist() {
		return this == DNS_SEEDLIST;
	}
}
