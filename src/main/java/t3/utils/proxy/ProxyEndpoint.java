/*
 * Immutable holder of a proxy's scheme, host and port; ProxySettings.of builds one with scheme
 * socks5 for a SOCKS connection.
 */
package t3.utils.proxy;

/**
 * A proxy server: its protocol, host and port.
 */
public final class ProxyEndpoint {

	private final String scheme;
	private final String host;
	private final int port;

	public ProxyEndpoint(String scheme, String host, int port) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
