/*
 * Translates ConnectionSettings into command-line options for the MongoDB tools that MongoTool
 * runs. buildHostArgs, buildAuthArgs and buildTlsOrSslArgs each return their own list of
 * PathOption values, built through the tool's createOption and createFlag. buildTlsOrSslArgs picks
 * one of two private builders, TLS-style or SSL-style, for each tool. buildHostArgs may open SSH
 * tunnels and also returns a Runnable that closes them, so the caller owns the tunnels until it
 * runs it. formatArg and flattenArgs turn finished options into a quoted log string or a plain
 * argument list.
 */
package app.mongo.tools;

import com.google.common.base.Strings;
import com.mongodb.AuthenticationMechanism;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import app.utils.PathOption;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ClusterType;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.model.ServerEntry;
import app.utils.connman.mongodb.MongoClientBuilder;
import t3.utils.ssh.SshTunnel;
import t3.utils.ssh.TunnelException;

public class MongoArgs {

	/**
	 * Creates the command line option settings for the connection IP address/es.
	 * 
	 * @param tool the mongo tool context
	 * @param settings the connection settings
	 * @param singleHost true to use only one host name, false to force using all
	 *                   servers in a replica set.
	 * @return the tuple of the SSH closer and the --host options
	 * @throws ArgsException if no valid SSH tunnels could be created.
	 */
	static Pair<Runnable, List<PathOption>>buildHostArgs(MongoTool tool, ConnectionSettings settings,
			boolean singleHost) throws ArgsException {
		List<PathOption> args = new ArrayList<>();
		List<ServerEntry> hosts = new ArrayList<>();
		// Picks the server list by cluster type; any type without its own case falls through to
		// the plain server address list.
		switch (settings.getClusterType()) {
		case STANDALONE:
			hosts.add(settings.getStandaloneAddress());
			break;
		case SHARDED_CLUSTER:
			hosts = settings.getShardAddresses();
			break;
		case DNS_SEEDLIST: {
			// Maps ServerAddress to ServerEntry
			for (ServerAddress address : MongoClientBuilder.resolveSeedlist(settings)) {
				hosts.add(new ServerEntry(address.getHost(), address.getPort()));
			}
			break;
		}
		default:
			hosts = settings.getServerAddresses();
		}
		// Keeps only the first entry; an empty host list makes get(0) throw
		// IndexOutOfBoundsException before any tunnel is opened.
		if (singleHost) {
			hosts = Collections.singletonList(hosts.get(0));
		}

		// Defaults to a no-op, so the caller can run the returned closer whether or not SSH is
		// used.
		Runnable cleanup = ()->{};
		if (settings.isSshEnabled()) {
			List<SshTunnel>tunnels;
			try {
				tunnels = MongoClientBuilder.createSshTunnels(settings,
						hosts);
			} catch (TunnelException e) {
				throw new ArgsException("SSH tunnel could not be created to any server", e);
			}
			// A thrown TunnelException and an empty tunnel list are reported as the same
			// ArgsException, so no host options are built without a tunnel.
			if (tunnels.isEmpty()) {
				throw new ArgsException("SSH tunnel could not be created to any server");
			}
			// Closes every tunnel even if one fails: each IOException is logged at debug level and
			// the loop moves on.
			cleanup = () -> tunnels.forEach(t -> {
				try {
					t.close();
				} catch (IOException e) {
					Logger.debug(e);
				}
			});
			// From here the host list has one localhost entry per tunnel, each on that tunnel's
			// local port, instead of one entry per original server.
			hosts = tunnels.stream().map(t -> new ServerEntry("localhost", t.getLocalPort()))
					.collect(Collectors.toList());
		}
		// The replica-set check is tested before the seedlist check; an empty prefix leaves the
		// host list without a name before it.
		String prefix = "";
		if (settings.getClusterType().isReplicaSet()) {
			prefix = settings.getReplicaSetName();
		} else if (settings.getClusterType().isDNSSeedlist()) {
			prefix = settings.getSrvReplicaSetName();
		}
		// Load-balanced SRV connections pass only the SRV host as a --uri option and do not use
		// the resolved host list.
		if (settings.getClusterType() == ClusterType.DNS_SEEDLIST
				&& settings.getConnectionMode() == ClusterConnectionMode.LOAD_BALANCED) {
			args.add(tool.createArg("--uri", "mongodb+srv://" + settings.getSrvHost()));
		} else {
			// Example: prefix rs0 with addresses A and B gives rs0/A,B; with an empty prefix it
			// gives A,B.
			String hostList = (prefix.isEmpty() ? "" : prefix + "/")
					+ String.join(",", hosts.stream().map(ServerEntry::getAddress).collect(Collectors.toList()));
			args.add(tool.createOption(OptionName.HOST, hostList));
		}

		return new Pair<>(cleanup, args);
	}

	/**
	 * Any mechanism without a case below adds no mechanism, username, password or token option,
	 * although the authentication database option may still be added.
	 */
	static List<PathOption> buildAuthArgs(MongoTool tool, ConnectionSettings settings) {
		List<PathOption> args = new ArrayList<>();
		String authSource = settings.getAuthSourceName();
		if (!authSource.isEmpty()) {
			args.add(tool.createOption(OptionName.AUTHENTICATION_DATABASE, authSource));
		}
		String authMechanism;
		// Maps the app's mechanism choice to the driver's mechanism name; for example LDAP becomes
		// PLAIN and KERBEROS becomes GSSAPI.
		switch (settings.getAuthMechanism()) {
		case X509:
			authMechanism = AuthenticationMechanism.MONGODB_X509.getMechanismName();
			break;
		case LDAP:
			authMechanism = AuthenticationMechanism.PLAIN.getMechanismName();
			break;
		case KERBEROS:
			authMechanism = AuthenticationMechanism.GSSAPI.getMechanismName();
			break;
		case SHA1:
			authMechanism = AuthenticationMechanism.SCRAM_SHA_1.getMechanismName();
			break;
		case SHA256:
			authMechanism = AuthenticationMechanism.SCRAM_SHA_256.getMechanismName();
			break;
		case MONGODB_AWS:
			authMechanism = AuthenticationMechanism.MONGODB_AWS.getMechanismName();
			break;
		default:
			authMechanism = "";
		}
		if (!authMechanism.isEmpty()) {
			String username = settings.getUsername();
			args.add(tool.createOption(OptionName.AUTHENTICATION_MECHANISM, authMechanism));
			// A password is only added together with a non-empty username.
			if (!username.isEmpty()) {
				args.add(tool.createOption(OptionName.USERNAME, username));
				if (settings.hasUserPassword()) {
					args.add(tool.createOption(OptionName.PASSWORD, settings.getUserPassword().getPlainText()));
				}
			}
			String sessionToken = settings.getSessionToken();
			// The session token is read for every mechanism but is added only for MONGODB_AWS, and
			// only when it is non-null and non-empty.
			if (AuthMechanism.MONGODB_AWS.equals(settings.getAuthMechanism())
					&& !Strings.isNullOrEmpty(sessionToken)) {
				args.add(tool.createOption(OptionName.AWS_SESSION_TOKEN, sessionToken));
			}
		}
		return args;
	}

	/**
	 * Adds options only when isCompressionEnabled() is true. A ConfigurableTool that uses a
	 * connection string gets none. Other ConfigurableTools get TLS-style options if they support
	 * them and matchesVersion(4, 2, 0) holds, and SSL-style options otherwise. Any other tool
	 * always gets SSL-style options.
	 */
	static List<PathOption> buildTlsOrSslArgs(MongoTool tool, ConnectionSettings settings) {
		List<PathOption> args = new ArrayList<>();
		if (settings.isCompressionEnabled()) {
			if (tool instanceof ConfigurableTool) {
				ConfigurableTool instance = (ConfigurableTool) tool;
				if (!instance.usesConnectionString()) {
					if (instance.supportsTlsOptions() && tool.matchesVersion(4, 2, 0)) {
						args.addAll(MongoArgs.buildTlsArgs(tool, settings));
					} else {
						args.addAll(MongoArgs.buildSslArgs(tool, settings));
					}
				}
			} else {
				args.addAll(MongoArgs.buildSslArgs(tool, settings));
			}
		}
		return args;
	}

	/**
	 * Builds the TLS flag, a CA source chosen by getCredentialsPassword(), optional hostname
	 * relaxation, and an optional client key file with its password.
	 */
	private static List<PathOption> buildTlsArgs(MongoTool tool, ConnectionSettings settings) {
		List<PathOption> args = new ArrayList<>();
		args.add(tool.createFlag(OptionName.TLS));
		// FROM_FILE uses the root CA path and FROM_OS a certificate taken from the OS store; any
		// other value adds the allow-invalid-certificates flag instead of naming a CA.
		switch (settings.getCredentialsPassword()) {
		case FROM_FILE:
			args.add(tool.createOption(OptionName.TLS_CA_FILE, settings.getRootCaPath()));
			break;
		case FROM_OS:
			try {
				var certificate = settings.getCredentialsText();
				Logger.debug("Using certificate extracted from OS store: {0}", certificate);
				args.add(tool.createOption(OptionName.TLS_CA_FILE, certificate));
			} catch (IOException e) {
				Logger.error(e, "Failed to extract certificate into temporary file");
			}
			break;
		default:
			try {
				args.add(tool.createFlag(OptionName.TLS_ALLOW_INVALID_CERTIFICATES));
			} catch (UnsupportedOptionException e) {
				Logger.warn(e);
			}
		}
		if (settings.needsCredentials()) {
			try {
				args.add(tool.createFlag(OptionName.TLS_ALLOW_INVALID_HOSTNAMES));
			} catch (UnsupportedOptionException e) {
				Logger.warn(e);
			}
		}
		var keyPath = settings.getClientCertPath();
		if (!Strings.isNullOrEmpty(keyPath)) {
			args.add(tool.createOption(OptionName.TLS_CERTIFICATE_KEY_FILE, keyPath));
			// The key password is added only when a key path is present and isCredentialsSet() is
			// true.
			if (settings.isCredentialsSet()) {
				args.add(tool.createOption(OptionName.TLS_CERTIFICATE_KEY_FILE_PASSWORD, settings.getPassword().getPlainText()));
			}
		}
		return args;
	}

	/**
	 * Same order of steps as buildTlsArgs but with SSL option names, plus a fallback to
	 * TLS_INSECURE for tools that reject the SSL relaxation flags.
	 */
	private static List<PathOption> buildSslArgs(MongoTool tool, ConnectionSettings settings) {
		List<PathOption> args = new ArrayList<>();
		args.add(tool.createFlag(OptionName.SSL));
		switch (settings.getCredentialsPassword()) {
		case FROM_FILE:
			args.add(tool.createOption(OptionName.SSL_CA_FILE, settings.getRootCaPath()));
			break;
		case FROM_OS:
			try {
				var certificate = settings.getCredentialsText();
				Logger.debug("Using certificate extracted from OS store: {0}", certificate);
				args.add(tool.createOption(OptionName.SSL_CA_FILE, certificate));
			} catch (IOException e) {
				Logger.error(e, "Failed to extract certificate into temporary file");
			}
			break;
		default:
			// MongoRestore and MongoDump on a DNS seedlist get no certificate-relaxation flag at
			// all.
			if ((tool instanceof MongoRestore && settings.getClusterType().isDNSSeedlist())
					|| (tool instanceof MongoDump && settings.getClusterType().isDNSSeedlist())) {
				// no op
			} else {
				try {
					args.add(tool.createFlag(OptionName.SSL_ALLOW_INVALID_CERTIFICATES));
				} catch (UnsupportedOptionException e) {
					try {
						args.add(tool.createFlag(OptionName.TLS_INSECURE));
						Logger.info(String.format("Using %s option to execute %s", OptionName.TLS_INSECURE.getFlag(),
								tool.getClass().getSimpleName().toLowerCase()));
					} catch (UnsupportedOptionException ex) {
						Logger.warn(e);
						Logger.warn(ex);
					}
				}
			}
		}
		if (settings.needsCredentials()) {
			try {
				args.add(tool.createFlag(OptionName.SSL_ALLOW_INVALID_HOSTNAMES));
			} catch (UnsupportedOptionException e) {
				try {
					// The certificate branch above may already have added TLS_INSECURE, when the
					// tool rejected SSL_ALLOW_INVALID_CERTIFICATES, which is why the name check
					// that follows is needed.
					var option = tool.createFlag(OptionName.TLS_INSECURE);
					// Only add the option if it is not already in the list
					boolean required = !args.stream()
							.map(PathOption::getName)
							.anyMatch(optionName -> OptionName.TLS_INSECURE.getFlag().equals(optionName));
					if (required) {
						args.add(option);
						Logger.info(String.format("Using %s option to execute %s", OptionName.TLS_INSECURE.getFlag(),
								tool.getClass().getSimpleName().toLowerCase()));
					}
				} catch (UnsupportedOptionException ex) {
					Logger.warn(e);
					Logger.warn(ex);
				}
			}
		}
		var keyPath = settings.getClientCertPath();
		if (!Strings.isNullOrEmpty(keyPath)) {
			// The PEM key options follow the same rule as the TLS ones: the password is added only
			// with a key path and when isCredentialsSet() is true.
			args.add(tool.createOption(OptionName.SSL_PEM_KEY_FILE, keyPath));
			if (settings.isCredentialsSet()) {
				args.add(tool.createOption(OptionName.SSL_PEM_KEY_PASSWORD, settings.getPassword().getPlainText()));
			}
		}
		return args;
	}

	/**
	 * Formats the process arguments for logging purposes.
	 * 
	 * @param option the PathOption to be formatted.
	 * @return the formatted string.
	 */
	static String formatArg(PathOption option) {
		// Backslashes are doubled before quotes are escaped, because the reverse order would also
		// double the backslash just put in front of each quote. Example: value a"b\c gives
		// name="a\"b\\c".
		if (option.hasValue()) {
			return option.getName() +
					"=\"" + option.getValue().replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"") + "\"";
		} else {
			return option.getName();
		}
	}

	/**
	 * Produces the "flattened" equivalent of the given list by writing out the
	 * option and its argument separately.
	 * 
	 * @param args the list to be converted.
	 * @return the converted list.
	 */
	static List<String> flattenArgs(List<PathOption> args) {
		// A capacity of twice the size covers the case where every option has a value. Example:
		// option N with value V followed by flag F gives [N, V, F].
		List<String> flattenedArgs = new ArrayList<>(args.size() * 2);
		args.forEach(arg -> {
			flattenedArgs.add(arg.getName());
			if (arg.hasValue()) {
				flattenedArgs.add(arg.getValue());
			}
		});
		return flattenedArgs;
	}
}
