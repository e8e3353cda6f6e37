package t3.utils.settings.proxy;

import t3.common.net.proxy.ProxyConfiguration;
import t3.utils.proxy.ProxyEndpoint;

/**
 * The application's proxy, from the network settings.
 */
public final class AppProxySettings {

	private final ProxyEndpoint proxy;

	/**
	 * A null proxy means none: isAppProxyEnabled then returns false and appProxy returns null.
	 */
	public AppProxySettings(ProxyEndpoint proxy) {
		this.proxy = proxy;
	}

	/** The proxy the network settings give now (none when they set no host). */
	public static AppProxySettings fromSettings() {
		ProxyConfiguration configuration = ProxyConfiguration.fromSettings();
		if (configuration.getHost() == null || configuration.getHost().isBlank()) {
			return new AppProxySettings(null);
		}
		// The scheme is always "http", and a missing port becomes 0.
		return new AppProxySettings(new ProxyEndpoint("http", configuration.getHost(),
				configuration.getPort() == null ? 0 : configuration.getPort()));
	}

	public boolean isAppProxyEnabled() {
		return proxy != null;
	}

	public ProxyEndpoint appProxy() {
		return proxy;
	}
}
