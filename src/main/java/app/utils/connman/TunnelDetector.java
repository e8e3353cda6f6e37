package app.utils.connman;

/**
 * Tells whether a MongoDB connection reaches its servers through an SSH tunnel.
 */
final class TunnelDetector {

	private TunnelDetector() {
	}

	/**
	 * Only the SSH tunnel flag decides. The hosts are not inspected.
	 */
	static boolean usesTunnel(ConnectionSettings settings) {
		return settings.isSshTunnelEnabled();
	}
}
