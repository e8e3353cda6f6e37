package app.session;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.session.accessmanager.AccessManagerClient;
import app.session.accessmanager.AccessSettings;
import app.session.accessmanager.EndpointConfig;
import app.session.accessmanager.ErrorResult;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionUtils;
import t3.common.auth.config.ClientSettings;
import t3.common.oidc.Either;
import t3.common.oidc.OidcTokens;
import t3.model.LicenseInfo;
import t3.model.ServerGroup;
import t3.model.ServerInfo;

/**
 * The Access Manager: whether the program is managed by one (chosen in the preferences or fixed
 * by a group policy), its address, and the projects and connections the signed-in user may open,
 * loaded from it.
 */
public final class AccessManager {

	private static final AccessManager INSTANCE = new AccessManager();

	/**
	 * Only ever replaced whole, never set to null, so readers need no null check.
	 */
	private volatile AccessManagerProjects connections = AccessManagerProjects.EMPTY;
	private volatile LicenseInfo licenseInfo;
	private volatile boolean endpointResolved;

	private AccessManager() {
	}

	public static AccessManager getInstance() {
		return INSTANCE;
	}

	/** The Access Manager's addresses, from the group policy or else from the preferences. */
	public EndpointConfig getEndpoints() {
		EndpointConfig endpoints = EndpointConfig.getInstance();
		// Resolved at most once per run; isSshEnabled shares this flag, so whichever runs first
		// does the resolving.
		if (!endpointResolved) {
			endpointResolved = true;
			endpoints.resolveEndpoint();
		}
		if (!endpoints.validateEndpoint()) {
			throw new IllegalStateException("The Access Manager endpoint is not a valid address: " + endpoints.getEndpoint());
		}
		return endpoints;
	}

	/** Whether the program is managed by an Access Manager. */
	public boolean isActive() {
		// A group-policy endpoint makes the manager active even when the preference is off.
		return AccessSettings.getInstance().isAccessManagerEnabled() || isSshEnabled();
	}

	/** Whether a group policy fixes the Access Manager endpoint (and so turns it on). */
	public boolean isSshEnabled() {
		if (!endpointResolved) {
			endpointResolved = true;
			EndpointConfig.getInstance().resolveEndpoint();
		}
		return EndpointConfig.getInstance().isFromRegistry();
	}

	/** The Access Manager endpoint in force. */
	public String getSshSetting() {
		if (isSshEnabled()) {
			return EndpointConfig.getInstance().getEndpoint();
		}
		return AccessSettings.getInstance().getAccessManagerEndpoint();
	}

	/**
	 * Turns the Access Manager on or off and sets its endpoint. Turning it off, or changing the
	 * endpoint, ends the session.
	 */
	public void configureAccess(boolean enabled, String endpoint) {
		// Compared before anything is written, since afterwards isActive and getSshSetting would
		// already report the new values.
		boolean changed = isActive() != enabled || !StringUtils.equals(getSshSetting(), endpoint);
		AccessSettings.getInstance().setAccessManagerEnabled(enabled);
		// Under a group-policy endpoint the given endpoint is not stored; only the enabled flag
		// is.
		if (!isSshEnabled()) {
			AccessSettings.getInstance().setAccessManagerEndpoint(endpoint);
			EndpointConfig.getInstance().setEndpoint(endpoint);
		}
		// The endpoint comparison is case-sensitive, so an endpoint differing only in letter case
		// also signs out.
		if (changed) {
			logout();
		}
	}

	public boolean isAuthenticated() {
		return isActive() && SessionManager.getInstance().isAuthenticated();
	}

	/** Whether there are signed-in tokens, whatever the preferences say. */
	public boolean isAuthenticated2() {
		return SessionManager.getInstance().isAuthenticated();
	}

	/** Whether the connection tree shows the Access Manager's projects. */
	public boolean isCloudSession() {
		// Signed in but with no projects loaded counts as no cloud session.
		return isAuthenticated() && !connections.getNodes().isEmpty();
	}

	public OidcTokens getToken() {
		return SessionManager.getInstance().getToken();
	}

	public String getSessionId() {
		return SessionManager.getInstance().getState().sessionId();
	}

	/** The licence id the Access Manager gave, once connections were loaded. */
	public String getSessionKey() {
		return licenseInfo == null ? null : licenseInfo.getLicenseId();
	}

	public Instant getExpiry() {
		try {
			return licenseInfo == null ? null : licenseInfo.getLicenseExpiryTime();
		} catch (NullPointerException e) {
			return null;
		}
	}

	String getOrganization() {
		return licenseInfo == null ? null : licenseInfo.getOrganizationName();
	}

	public AccessManagerProjects getCachedConnectionTree() {
		return connections;
	}

	public Optional<ConnectionSettings> findConnection(UUID accessManagerId) {
		return connections.findConnection(accessManagerId);
	}

	/** Whether the connection with that id is one of the Access Manager's (managed) connections. */
	public boolean hasConnection(UUID id) {
		return id != null && findConnection(id).isPresent();
	}

	/** Signs out: ends the identity provider's session and forgets the connections. */
	public void logout() {
		// The identity provider is only told when there is a token; the connections and licence
		// are dropped either way.
		if (SessionManager.getInstance().getToken() != null) {
			SessionManager.getCurrentSession().stopRefresh();
			SessionManager.getCurrentSession().logUserOut();
		}
		connections = AccessManagerProjects.EMPTY;
		licenseInfo = null;
	}

	/**
	 * Loads the signed-in user's projects and connections (and the licence) from the Access
	 * Manager. Local SSL and SSH changes of a connection are applied over the server's.
	 *
	 * @throws IllegalStateException when the Access Manager cannot be asked
	 */
	public synchronized void loadConnections() {
		if (!isAuthenticated()) {
			connections = AccessManagerProjects.EMPTY;
			return;
		}
		String token = getToken().getAccessToken();
		AccessManagerClient client = new AccessManagerClient(ClientSettings.defaults(), getEndpoints());
		Either<ErrorResult, List<ServerGroup>> projects = client.listProjects(token);
		// A failed project list throws, and the tree from the last load stays in place.
		if (projects == null || projects.isLeft()) {
			throw new IllegalStateException("The Access Manager did not list the projects"
					+ (projects == null ? "" : ": " + projects.getLeft().getError().getMessage()));
		}
		List<AccessManagerProject> nodes = new ArrayList<>();
		for (ServerGroup project : projects.getRight()) {
			List<ConnectionSettings> children = new ArrayList<>();
			for (ServerInfo server : project.getConnections()) {
				Either<ErrorResult, String> uri = client.fetchConnectionUri(token, server.getId(), project.getId());
				// Such a connection is left out; its project is still shown, possibly with no
				// children.
				if (uri == null || uri.isLeft()) {
					Logger.warn("The Access Manager gave no address for the connection {}", server.getName());
					continue;
				}
				children.add(toConnection(project, server, uri.getRight()));
			}
			ConnectionSettings header = new ConnectionSettings();
			header.setId(idOf(project.getId()));
			header.setName(project.getName());
			nodes.add(new AccessManagerProject(header, children));
		}
		// A failed licence call is no error here: the licence just becomes null.
		Either<ErrorResult, LicenseInfo> license = client.getSettings(token);
		licenseInfo = license.isRight() ? license.getRight() : null;
		// Set whole, after the loop; readers don't take the lock and see the old tree until this
		// line.
		connections = new AccessManagerProjects(nodes);
		Logger.info("Loaded {} Access Manager projects", nodes.size());
	}

	private static ConnectionSettings toConnection(ServerGroup project, ServerInfo server, String uri) {
		ConnectionSettings connection = ConnectionUtils.fromUri(uri);
		// The same server gets the same UUID on every load, and the local TLS settings are kept
		// under that id.
		UUID id = idOf(server.getId());
		connection.setId(id);
		connection.setAccessManagerId(id);
		connection.setCloudId(project.getId());
		connection.setName(server.getName());
		connection.setReadLock(server.isReadOnly());
		connection.setForceLock(server.isLocked());
		// Applied after the server's fields are set, so the user's local changes win over them.
		SshConfigStore.INSTANCE.apply(connection);
		ConnectionConfigurator.INSTANCE.apply(connection);
		return connection;
	}

	/** The id itself when it is a UUID, else one derived from it. */
	static UUID idOf(String id) {
		try {
			// Any other string gets a name-based UUID: the same string always gives the same one.
			return UUID.fromString(id);
		} catch (IllegalArgumentException e) {
			return UUID.nameUUIDFromBytes(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
	}
}
