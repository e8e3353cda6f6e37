/*
 * Builds a MongoDB connection string from connection settings in one pass: the scheme from the SRV
 * flag, optional user info, the hosts chosen by cluster type, then query options joined with '&'.
 * The flags decide which credentials and options are written. When the given settings hold an
 * empty password, the password of the saved connection with the same id is used. User-entered
 * values are percent-encoded, with spaces written as %20.
 */
package app.utils.connman;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import t3.utils.connman.model.ServerEntry;

/**
 * Writes a connection's settings as a MongoDB connection string (mongodb:// or mongodb+srv://).
 */
public final class UriBuilder {

	private UriBuilder() {
	}

	/**
	 * @param savedConnections finds the saved connection of an id; its password is used when the
	 *                         given settings (a copy) hold none
	 * @param withUser         whether the user name is written
	 * @param withPassword     whether the password is written (with the user)
	 * @param withAuthOptions  whether the authentication database and mechanism are written
	 * @param withTlsOptions   whether the TLS options are written
	 */
	public static String build(ConnectionSettings settings, Function<UUID, ConnectionSettings> savedConnections, boolean withUser,
			boolean withPassword, boolean withAuthOptions, boolean withTlsOptions) {
		StringBuilder uri = new StringBuilder(settings.getConnectionScheme().isSRV() ? "mongodb+srv://" : "mongodb://");
		// A blank user name counts as unauthenticated, so it writes neither user info nor auth
		// options.
		boolean authenticated = settings.getAuthMechanism() != AuthMechanism.NONE && StringUtils.isNotBlank(settings.getUsername());
		if (withUser && authenticated) {
			uri.append(encode(settings.getUsername()));
			if (withPassword) {
				String password = settings.getUserPassword().getPlainText();
				// The fallback runs only when both the lookup and the id exist; an unknown id
				// leaves the password empty.
				if (password.isEmpty() && savedConnections != null && settings.getId() != null) {
					ConnectionSettings saved = savedConnections.apply(settings.getId());
					password = saved == null ? "" : saved.getUserPassword().getPlainText();
				}
				// An empty password writes only the user, as in "alice@host:27017/".
				if (!password.isEmpty()) {
					uri.append(':').append(encode(password));
				}
			}
			uri.append('@');
		}
		uri.append(hosts(settings)).append('/');

		List<String> options = new ArrayList<>();
		switch (settings.getClusterType()) {
			case REPLICA_SET:
				if (StringUtils.isNotBlank(settings.getReplicaSetName())) {
					options.add("replicaSet=" + encode(settings.getReplicaSetName()));
				}
				// The read preference is written even when the replica set name is blank.
				options.add("readPreference=" + settings.getReplicaSetReadPreference().toUriString());
				break;
			case SHARDED_CLUSTER:
				options.add("readPreference=" + settings.getShardedClusterReadPreference().toUriString());
				break;
			case DNS_SEEDLIST:
				if (StringUtils.isNotBlank(settings.getSrvReplicaSetName())) {
					options.add("replicaSet=" + encode(settings.getSrvReplicaSetName()));
				}
				options.add("readPreference=" + settings.getSrvReplicaSetReadPreference().toUriString());
				break;
			// Standalone connections add no topology options.
			default:
				break;
		}
		if (withAuthOptions && authenticated) {
			if (StringUtils.isNotBlank(settings.getAuthSource())) {
				options.add("authSource=" + encode(settings.getAuthSource()));
			}
			String mechanism = mechanismOf(settings.getAuthMechanism());
			if (mechanism != null) {
				options.add("authMechanism=" + mechanism);
			}
		}
		if (withTlsOptions) {
			// Writes tls=true or tls=false whenever TLS options are requested; allowing invalid
			// host names is written only when TLS is on.
			options.add("tls=" + settings.isUseSsl());
			if (settings.isUseSsl() && settings.allowsInvalidHostnames()) {
				options.add("tlsAllowInvalidHostnames=true");
			}
		}
		if (StringUtils.isNotBlank(settings.getApplicationName())) {
			options.add("appName=" + encode(settings.getApplicationName()));
		}
		// With tls=true and appName=x this appends "?tls=true&appName=x"; with no options, no '?'
		// is written.
		if (!options.isEmpty()) {
			uri.append('?').append(String.join("&", options));
		}
		return uri.toString();
	}

	/** The hosts part: the seed-list host, or the servers of the topology. */
	static String hosts(ConnectionSettings settings) {
		switch (settings.getClusterType()) {
			case DNS_SEEDLIST:
				return settings.getSrvServer().trim();
			case REPLICA_SET:
				return join(settings.getHostList());
			case SHARDED_CLUSTER:
				return join(settings.getShardAddresses());
			default:
				ServerEntry standalone = settings.getStandaloneAddress();
				return standalone == null ? "" : standalone.getAddress();
		}
	}

	private static String join(List<ServerEntry> servers) {
		// Null entries are skipped, and the rest are joined as "a:27017,b:27017".
		return servers.stream().filter(s -> s != null).map(ServerEntry::getAddress).collect(Collectors.joining(","));
	}

	private static String mechanismOf(AuthMechanism mechanism) {
		switch (mechanism) {
			case SHA1:
				return "SCRAM-SHA-1";
			case SHA256:
				return "SCRAM-SHA-256";
			case X509:
				return "MONGODB-X509";
			case KERBEROS:
				return "GSSAPI";
			case LDAP:
				return "PLAIN";
			case MONGODB_AWS:
				return "MONGODB-AWS";
			case OIDC:
				return "MONGODB-OIDC";
			default:
				// NONE and any unmapped mechanism return null, so no authMechanism option is
				// written.
				return null;
		}
	}

	private static String encode(String value) {
		// URLEncoder turns a space into '+', which is replaced with %20; a literal '+' is already
		// %2B at that point, so the replace does not touch it.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
