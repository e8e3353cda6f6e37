/*
 * Produces an ErrorContext describing a connection: its display name, a masked URI, the window
 * title, and the connection and application proxy setups. maskedUri builds the full URI, falls
 * back to a UriSummary when that fails or is blank, and otherwise passes it through
 * maskConnectionString. That method replaces the user info after "://" with placeholders, then
 * maskQuery parses the query into an ordered map, replaces every value except those of listed
 * option names, and rebuilds the query. Every method is static.
 */
package t3.utils.gui.connection;

import com.mongodb.ConnectionString;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.connman.UriBuilder;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionRegistry;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.model.ServerEntry;
import t3.utils.proxy.ProxyEndpoint;
import t3.utils.proxy.ProxySettings;
import t3.utils.settings.proxy.AppProxySettings;

/**
 * Builds descriptions of connections with embedded credentials masked.
 */
public final class ConnectionStringMasker {

	private static final String PLACEHOLDER = "XXX";
	private static final String PLACEHOLDER_PAIR = PLACEHOLDER + ":" + PLACEHOLDER;
	/**
	 * Lower-case option names whose values masking keeps: "tls=true" stays, while the value of
	 * "foo=bar" is replaced by QueryParam.masked(). Keys are lower-cased before the lookup.
	 */
	private static final Set sensitiveKeys = Set.of("replicaset", "authmechanism", "tls", "ssl", "tlsinsecure", "sslallowinvalidcertificates", "sslallowinvalidhostnames", "connecttimeoutms", "sockettimeoutms", "serverselectiontimeoutms", "maxpoolsize", "minpoolsize", "maxidletimems", "heartbeatfrequencyms", "localthresholdms", "readpreference", "retrywrites", "readconcernlevel", "w", "wtimeoutms", "journal", "loadbalanced", "appname", "uuidrepresentation", "zlibcompressionlevel");
	/**
	 * A listed key that also matches this pattern, ignoring case, has its value masked anyway.
	 */
	private static final Pattern secretKeyPattern = Pattern.compile(".*(pass(word)?|secret|token|api[_-]?key|private[_-]?key|access[_-]?key).*", Pattern.CASE_INSENSITIVE);

	private ConnectionStringMasker() {}

	/**
	 * addOption drops blank values, so a missing window title or a blank URI leaves that option
	 * out. A null appProxySettings is loaded from the stored settings by describeAppProxy.
	 */
	public static ConnectionInfoBuilder buildInfo(ConnectionDescriptor connection, QueryContext context, AppProxySettings appProxySettings) {
		ConnectionInfoBuilder builder = ErrorContext.builder();
		if (context != null && StringUtils.isNotBlank(context.queryText())) {
			builder.setQueryText(context.queryText());
		}
		builder.addOption(InfoField.CONNECTION.getKey(), connection.toDisplayString(true));
		// Only ConnectionSettings get a masked URI; other descriptors pass getUri() through
		// unchanged.
		builder.addOption(InfoField.URI.getKey(), connection instanceof ConnectionSettings ? maskedUri((ConnectionSettings)connection) : connection.getUri());
		String windowTitle = context == null ? null : context.windowTitle();
		builder.addOption(InfoField.WINDOW.getKey(), StringUtils.defaultString(windowTitle));
		builder.addOption(InfoField.CONNECTION_PROXY.getKey(), describeProxy(connection.getProxy()));
		builder.addOption(InfoField.APP_PROXY.getKey(), describeAppProxy(appProxySettings));
		return builder;
	}

	public static ErrorContext describe(ConnectionDescriptor connection, QueryContext context, AppProxySettings appProxySettings) {
		return buildInfo(connection, context, appProxySettings).build();
	}

	private static String describeUri(ConnectionSettings connection) {
		return new UriSummary(connection).toString();
	}

	static String maskedUri(ConnectionSettings connection) {
		String uri = buildUri(connection);
		if (StringUtils.isBlank(uri)) {
			return describeUri(connection);
		}
		return maskConnectionString(uri) + " (credentials obfuscated)";
	}

	private static String buildUri(ConnectionSettings connection) {
		try {
			// Failures are logged and turned into null, which makes maskedUri fall back to
			// describeUri.
			return UriBuilder.build(connection, (Function<UUID, ConnectionSettings>) ConnectionRegistry.instance()::getConnection, true, true, true, true);
		} catch (Exception ex) {
			Logger.warn(ex, "Failed to build URI for AI helper prompt");
			return null;
		}
	}

	static String maskConnectionString(String uri) {
		if (StringUtils.isBlank(uri)) {
			return uri;
		}
		try {
			ConnectionString connectionString = new ConnectionString(uri);
			if (StringUtils.isNotBlank(connectionString.getUsername())) {
				// A user with a null or empty password becomes "XXX"; one with a password becomes
				// "XXX:XXX".
				String replacement = connectionString.getPassword() == null || connectionString.getPassword().length == 0 ? PLACEHOLDER : PLACEHOLDER_PAIR;
				Matcher matcher = Pattern.compile("(?<=://)([^/?]+)@").matcher(uri);
				if (matcher.find()) {
					return maskQuery(uri.substring(0, matcher.start(1)) + replacement + uri.substring(matcher.end(1)));
				}
			}
		} catch (Exception ex) {
			// Parse failures, and URIs without a user or without a matching '@', still get their
			// query masked below.
			Logger.warn(ex, "Failed to parse connection string with MongoDB driver for masking");
		}
		return maskQuery(uri);
	}

	private static String maskQuery(String uri) {
		ConnectionStringParts fields = ConnectionStringParts.parse(uri);
		if (fields.query() == null) {
			return uri;
		}
		// The URI is returned unchanged when there is no query or when no value needed masking.
		return (String) maskedQueryParams(fields.query()).map(fields::withQuery).orElse(uri);
	}

	private static Optional maskedQueryParams(String query) {
		if (StringUtils.isBlank(query)) {
			return Optional.empty();
		}
		LinkedHashMap params = parseQuery(query);
		if (!maskSensitiveValues(params)) {
			return Optional.empty();
		}
		return Optional.of(buildQuery(params));
	}

	private static boolean maskSensitiveValues(LinkedHashMap params) {
		boolean mutated = false;
		for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
			if (shouldMask((String) entry.getKey(), (QueryParam) entry.getValue())) {
				entry.setValue(QueryParam.masked());
				mutated = true;
			}
		}
		return mutated;
	}

	private static boolean shouldMask(String key, QueryParam param) {
		// Skips null entries and values already equal to the placeholder.
		return param != null && !PLACEHOLDER.equals(param.value()) && !isSensitiveParam(key);
	}

	private static boolean isSensitiveParam(String key) {
		String normalized = key.toLowerCase();
		return sensitiveKeys.contains(normalized) && !matchesSecretPattern(key);
	}

	private static boolean matchesSecretPattern(String key) {
		return secretKeyPattern.matcher(key).matches();
	}

	private static LinkedHashMap parseQuery(String query) {
		LinkedHashMap params = new LinkedHashMap<>();
		if (StringUtils.isBlank(query)) {
			return params;
		}

		// Splits on '&' or ';', keeping trailing empty tokens, which are then skipped. "a=1;;b"
		// gives a with "1" and b from withoutValue(), and a repeated key keeps its first position
		// with the last value.
		String[] tokens = query.split("[&;]", -1);
		for (String token : tokens) {
			if (token.isEmpty()) {
				continue;
			}
			int idx = token.indexOf('=');
			if (idx < 0) {
				params.put(token, QueryParam.withoutValue());
			} else {
				params.put(token.substring(0, idx), QueryParam.of(idx < token.length() - 1 ? token.substring(idx + 1) : ""));
			}
		}
		return params;
	}

	private static String buildQuery(LinkedHashMap params) {
		StringBuilder reconstructed = new StringBuilder();
		boolean first = true;
		for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
			if (!first) {
				reconstructed.append("&");
			}
			first = false;
			reconstructed.append((String) entry.getKey());
			QueryParam param = (QueryParam) entry.getValue();
			if (param.hasValue()) {
				// Entries are always rejoined with '&', so ';' separators from the input become
				// '&'. An entry whose hasValue() is false is written as a bare key.
				reconstructed.append("=").append(param.value() == null ? "" : param.value());
			}
		}
		return reconstructed.toString();
	}


	/** The "user[:password]@" part of a connection string, with both hidden; empty without a user. */
	static String authority(ConnectionSettings connection) {
		if (connection.getAuthMechanism() == AuthMechanism.NONE || StringUtils.isBlank(connection.getUsername())) {
			return "";
		}
		// A set password gives "XXX:XXX@", otherwise "XXX@".
		return (connection.getUserPassword().isSet() ? PLACEHOLDER_PAIR : PLACEHOLDER) + "@";
	}

	/**
	 * Joins member or router addresses with commas, skipping null entries. Seedlist and other
	 * topologies fall back to an empty string when their host is null.
	 */
	public static String hostList(ConnectionSettings connection) {
		switch (connection.getTopology()) {
		case STANDALONE:
			return connection.getStandalone().getAddress();
		case REPLICA_SET:
			return connection.getReplicaMembers().stream().filter(x -> x != null).map(ServerEntry::getAddress).collect(Collectors.joining(","));
		case SHARDED_CLUSTER:
			return connection.getShardRouters().stream().filter(x -> x != null).map(ServerEntry::getAddress).collect(Collectors.joining(","));
		case DNS_SEEDLIST:
			return StringUtils.defaultString(connection.getSeedlistHost());
		default:
			return StringUtils.defaultString(connection.getHostString());
		}
	}

	private static String describeProxy(ProxySettings proxySettings) {
		switch (proxySettings.getMode()) {
		case CUSTOM:
			// A null host is printed as an empty string before the port.
			return String.format("Custom proxy %s %s:%d", proxySettings.getScheme(), StringUtils.defaultString(proxySettings.getHost(), ""), proxySettings.getPort());
		case NONE:
			return "Direct connection (no proxy)";
		default:
			return "Follows application-level proxy settings";
		}
	}

	private static String describeAppProxy(AppProxySettings appProxySettings) {
		if (appProxySettings == null) {
			// Without given settings, the stored application settings are read.
			appProxySettings = AppProxySettings.fromSettings();
		}
		if (!appProxySettings.isAppProxyEnabled()) {
			return "Application proxy disabled";
		}
		ProxyEndpoint endpoint = appProxySettings.appProxy();
		return String.format("Application proxy %s %s:%d", endpoint.getScheme(), StringUtils.defaultString(endpoint.getHost(), ""), endpoint.getPort());
	}

}
