package t3.common.net.proxy;

import com.azure.core.http.ProxyOptions;

import java.net.InetSocketAddress;

import t3.utils.crypto.secret.SecureValue;
import t3.utils.settings.ai.NetworkSettings;

/**
 * The HTTP proxy of the network settings in the form the HTTP clients take.
 */
public class ProxySettingsProvider {

	/** The proxy with its credentials, or null for a direct connection. */
	public ProxyOptions getProxyOptions() {
		NetworkSettings settings = NetworkSettings.getInstance();
		String host = settings.getProxyHost();
		Integer port = settings.getProxyPort();
		// No host or no port means a direct connection.
		if (host == null || host.isBlank() || port == null) {
			return null;
		}
		ProxyOptions options = new ProxyOptions(ProxyOptions.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
		String user = settings.getProxyUser();
		// Credentials are set only with a user name; a user without a password gets an empty one.
		if (user != null && !user.isBlank()) {
			SecureValue password = settings.getProxyPassword();
			options.setCredentials(user, password.hasValue() ? new String(password.getChars()) : "");
		}
		return options;
	}
}
