package app.support.tools;

import java.net.Proxy;
import java.util.Optional;

import t3.common.net.proxy.ProxyConfiguration;
import t3.common.net.proxy.ProxyManager;
import app.eldanex.gui.AppWindow;

/**
 * Describes the proxy the running jar would use for an outgoing connection.
 */
public final class ProxySettings {

	/**
	 * The label for the case in which no fixed proxy is configured.
	 */
	private static final String systemProxyLabel = "system proxy selector";

	private ProxySettings() {
	}

	/**
	 * Returns the fixed proxy the app routes its connections through, when one is configured.
	 *
	 * @return the fixed proxy, empty when the app uses the system proxy selector.
	 */
	static Optional<Proxy> configuredProxy() {
		// A null proxy from the manager counts as no fixed proxy, and describe() then names the
		// system selector.
		return Optional.ofNullable(ProxyManager.getInstance().getProxy()); 
	}

	/**
	 * Describes the proxy the running jar would use. When no fixed proxy is configured, the system
	 * proxy selector is named.
	 *
	 * @return a human readable description of the proxy the running jar would use.
	 */
	public static String describe() {
		return configuredProxy().map(ProxySettings::describeProxy).orElse(systemProxyLabel);
	}

	/**
	 * Describes a fixed proxy configured through the proxy settings.
	 *
	 * @param proxy the configured proxy.
	 * @return a human readable description of the proxy.
	 */
	static String describeProxy(Proxy proxy) {
		// The switch covers every Proxy.Type constant, so it needs no default branch. DIRECT is
		// the type of Proxy.NO_PROXY.
		return switch (proxy.type()) {
		case HTTP -> "fixed HTTP proxy";
		case SOCKS -> "fixed SOCKS proxy";
		case DIRECT -> "direct (no proxy)";
		};
	}

	/**
	 * Returns whether a fixed proxy is configured.
	 *
	 * @return whether a fixed proxy is configured.
	 */
	public static boolean isProxyConfigured() {
		// This reads the window's proxy configuration, a different source from configuredProxy().
		ProxyConfiguration proxySettings = AppWindow.getInstance().getProxyConfiguration();
		String host = proxySettings.getHost();
		// A blank or whitespace-only host counts as not configured, and so does a missing port.
		return host != null && !host.isBlank() && proxySettings.getPort() != null;
	}
}
