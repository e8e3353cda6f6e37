package t3.common.net.proxy;

import t3.utils.settings.ai.NetworkSettings;

/**
 * The proxy host and port as the network settings hold them.
 */
public final class ProxyConfiguration {

	private final String host;
	/**
	 * An Integer, so that an unset port can be null.
	 */
	private final Integer port;

	public ProxyConfiguration(String host, Integer port) {
		this.host = host;
		this.port = port;
	}

	/** The proxy of the network settings, as they are now. */
	public static ProxyConfiguration fromSettings() {
		// Read from the settings on each call; the values are kept unstripped and unchecked.
		NetworkSettings settings = NetworkSettings.getInstance();
		return new ProxyConfiguration(settings.getProxyHost(), settings.getProxyPort());
	}

	/** The host, or null when none is set. */
	public String getHost() {
		return host;
	}

	/** The port, or null when none is set. */
	public Integer getPort() {
		return port;
	}
}
