package t3.common.net.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The fixed proxy the program routes its own connections through, from the network settings.
 */
public final class ProxyManager {

	private static final ProxyManager INSTANCE = new ProxyManager();

	private ProxyManager() {
	}

	public static ProxyManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the configured HTTP proxy, or null when none is set and the system proxy selector
	 *         applies.
	 */
	public Proxy getProxy() {
		// The settings are read on each call, so a change applies to the next connection.
		ProxyConfiguration configuration = ProxyConfiguration.fromSettings();
		String host = configuration.getHost();
		Integer port = configuration.getPort();
		if (host == null || host.isBlank() || port == null) {
			return null;
		}
		// The host is stripped and left unresolved, so no lookup happens here. A port outside 0 to
		// 65535 throws IllegalArgumentException.
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.strip(), port));
	}
}
