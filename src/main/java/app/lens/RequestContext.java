package app.lens;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The server address a send goes to, as chosen in the "Save on Remote Server" menu. The address
 * is the endpoint the tasks are posted to; it must be an http:// or https:// address with a host.
 */
record RequestContext(String serverAddress) {

	Optional<URI> endpoint() {
		// A null or blank address gives no endpoint.
		if (StringUtils.isBlank(serverAddress)) {
			return Optional.empty();
		}
		try {
			URI uri = new URI(serverAddress.strip());
			String scheme = uri.getScheme();
			if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return Optional.empty();
			}
			return Optional.of(uri);
		} catch (URISyntaxException e) {
			return Optional.empty();
		}
	}

	String endpointError() {
		return "The server address '" + StringUtils.defaultString(serverAddress)
				+ "' isn't valid. Use an http:// or https:// address.";
	}

	boolean isPlainHttp() {
		// Null gives false.
		return StringUtils.startsWithIgnoreCase(StringUtils.strip(serverAddress), "http://");
	}
}
