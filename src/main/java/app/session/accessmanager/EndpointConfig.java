/*
 * Chooses the access manager base URL and builds every endpoint URI from it. resolveEndpoint
 * prefers a valid URL read from the Windows registry under ENDPOINT_KEY, and otherwise takes the
 * AccessSettings default. validateEndpoint must then succeed before any URI method is called,
 * because only it sets baseUri. The singleton is created lazily without synchronization.
 */
package app.session.accessmanager;

import java.net.URI;

import org.apache.commons.validator.routines.UrlValidator;
import org.pmw.tinylog.Logger;

import app.utils.PlatformUtils;
import t3.utils.system.GenericUtils;

public class EndpointConfig {

	public static final String ENDPOINT_KEY = "AccessManagerEndpoint";

	private URI baseUri;
	/**
	 * Package-private, so code in this package can set the endpoint and flag without the public
	 * methods.
	 */
	String endpoint = null;
	boolean fromRegistry = false; // true when the endpoint was read from the registry instead of the default
	private static EndpointConfig instance = null;

	private EndpointConfig() {
	}

	public static EndpointConfig getInstance() {
		if (instance == null) {
			instance = new EndpointConfig();
		}
		return instance;
	}

	public boolean hasEndpoint() {
		return endpoint != null;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String s) {
		this.endpoint = s;
	}

	public boolean isFromRegistry() {
		return fromRegistry;
	}

	public void resolveEndpoint() {
		// A registry value wins and sets fromRegistry; the default from AccessSettings is taken
		// without checking it here.
		endpoint = registryEndpoint();
		if (endpoint != null) {
			fromRegistry = true;
			return;
		}
		endpoint = defaultEndpoint();
	}

	public boolean validateEndpoint() {
		var validator = new UrlValidator();

		// Only a non-null endpoint that UrlValidator accepts sets baseUri; after setEndpoint, this
		// has to be called again or the URIs keep the old base.
		if (endpoint != null && validator.isValid(endpoint)) {
			baseUri = URI.create(endpoint);
			return true;
		}
		return false;
	}

	private String defaultEndpoint() {
		return AccessSettings.getInstance().getAccessManagerEndpoint();
	}

	private String registryEndpoint() {
		// The registry is read only on Windows, and a value that fails validation is ignored so
		// the default applies.
		if (PlatformUtils.isWindows()) {
			String endpoint = GenericUtils.readRegistryValue(ENDPOINT_KEY);
			var validator = new UrlValidator();
			if (endpoint != null && validator.isValid(endpoint)) {
				Logger.info("Access Manager endpoint found: " + endpoint);
				return endpoint;
			}
		}
		return null;
	}

	// Paths/derivations
	public URI healthCheckUri() {
		return resolve("/healthCheck");
	}

	public String loginRealmPath() {
		return resolve("/auth/realms/admin_portal").toString();
	}

	public URI projectsUri() {
		return resolve("/app/v1/projects/user");
	}

	public URI settingsUri() {
		return resolve("/app/v1/settings");
	}

	public URI connectionUri(String connectionId, String projectId) {
		// Both ids are inserted as they are, for example ("c1", "p1") gives
		// /app/v1/connections/c1/uri?projectId=p1 on the base host.
		return resolve(String.format("/app/v1/connections/%s/uri?projectId=%s", connectionId, projectId));
	}

	public URI auditEventsUri() {
		return resolve("/app/v1/audit-events");
	}

	private URI resolve(String path) {
		return baseUri.resolve(path);
	}
}
