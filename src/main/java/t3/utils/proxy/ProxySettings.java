package t3.utils.proxy;

/**
 * Which proxy a connection goes through: none, its own, or the application's.
 */
public final class ProxySettings {

	public enum Mode {
		/** A direct connection. */
		NONE,
		/** The connection's own proxy. */
		CUSTOM,
		/** The proxy of the application's network settings. */
		APPLICATION
	}

	private final Mode mode;
	private final ProxyEndpoint endpoint;

	public ProxySettings(Mode mode, ProxyEndpoint endpoint) {
		this.mode = mode;
		this.endpoint = endpoint;
	}

	/** The proxy of a connection's settings: a SOCKS proxy when one is set, else none. */
	public static ProxySettings of(ProxyType type, String host, int port) {
		// Only SOCKS gives an endpoint, with the scheme "socks5". NONE or null gives a direct
		// connection. APPLICATION is never produced here.
		return type == ProxyType.SOCKS ? new ProxySettings(Mode.CUSTOM, new ProxyEndpoint("socks5", host, port))
				: new ProxySettings(Mode.NONE, null);
	}

	public Mode getMode() {
		return mode;
	}

	public String getScheme() {
		// Without an endpoint the scheme and host are null and the port is 0.
		return endpoint == null ? null : endpoint.getScheme();
	}

	public String getHost() {
		return endpoint == null ? null : endpoint.getHost();
	}

	public int getPort() {
		return endpoint == null ? 0 : endpoint.getPort();
	}
}
