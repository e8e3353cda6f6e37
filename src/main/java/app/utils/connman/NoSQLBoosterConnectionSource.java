/*
 * Imports one connection from a parsed app.json map. It reads name, first host, TLS, auth
 * database, user, mechanism, certificate paths and SSH settings by key path and maps them onto a
 * new ConnectionSettings. Passwords and passphrases are never taken over: logWarning passes their
 * raw values to DocumentMessages.consume and returns empty text. The base class gets its candidate
 * files from defaultConfigPaths through getConfigFiles, and the one shared instance comes from
 * getInstance.
 */
package app.utils.connman;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.utils.DocumentMessages;
import app.utils.PlatformUtils;
import t3.utils.ssl.CertificateTrust;
import t3.utils.ssh.SshCredentialContainer;

/**
 * Connection source that imports connections from NoSQLBooster.
 */
public class NoSQLBoosterConnectionSource extends ConnectionSourceBase {

	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static NoSQLBoosterConnectionSource instance = new NoSQLBoosterConnectionSource();

	@Override
	public String getName() {
		return "NoSQLBooster";
	}

	@Override
	protected List parseConnections(Map app) {

		//connection settings
		ConnectionSettings connection = new ConnectionSettings();
		connection.setName(getString(app, "name").trim());
		// Only the first URI host's host and port are read, so any further hosts in the file are
		// not imported.
		connection.addReplicaSetMember(
				getString(app, "uri", "hosts", 0, "host"),
				getString(app, "uri", "hosts", 0, "port"));

		if (connection.getReplicaSetMembers().size() == 1) {
			connection.setConnectionType(ClusterType.STANDALONE);
			connection.setStandaloneServer(connection.getReplicaSetMembers().get(0));
		}

		connection.setUseSsl(getBoolean(app, "uri", "options", "ssl"));
		connection.setUserDb(getString(app, "uri", "options", "authSource"));
		connection.setUserName(getString(app, "uri", "username"));
		// The password is always set to an empty array, because logWarning returns empty text.
		connection.setPassword(logWarning(app, "uri", "password").toCharArray(), true);

		//user credentials
		String authMech = getString(app, "uri", "options", "authMechanism");
		String sslCaPath = getString(app, "certRelated", "sslCAPath");
		boolean acceptInvalidCertificates = getBoolean(app, "certRelated", "sslAllowInvalidHostnames");

		//ssh connection
		String sshServer = getString(app, "ssh", "server");
		String sshPort = getString(app, "ssh", "port");
		String sshUserName = getString(app, "ssh", "username");
		String sshPassword = logWarning(app, "ssh", "password");
		String sshPrivateKeyFile = getString(app, "ssh", "keyPath");
		String sshPrivateKeyPass = logWarning(app, "ssh", "passphrase");
		// The password and passphrase tested here are always empty, so SSH is turned on by a
		// server, user name or key file alone, and the passphrase flag below ends up false.
		boolean useSsh = !sshServer.isEmpty() || !sshUserName.isEmpty() || !sshPassword.isEmpty()
				|| !sshPrivateKeyFile.isEmpty() || !sshPrivateKeyPass.isEmpty();

		connection.setUseSsh(useSsh);
		if (useSsh) {

			connection.setSshAddress(sshServer);
			connection.setSshPort(sshPort);
			connection.setSshUserName(sshUserName);

			if (!sshPassword.isEmpty()) {
				connection.setSshPassword(sshPassword.toCharArray(), true);
			}

			if (!sshPrivateKeyPass.isEmpty()) {
				connection.setSshPrivateKeyPassword(sshPrivateKeyPass.toCharArray(), true);
				connection.setUseSshPrivateKeyPassword(true);
			} else {
				connection.setUseSshPrivateKeyPassword(false);
			}

			// No key file means password mode; a key file switches to private key mode and stores
			// its path.
			if (sshPrivateKeyFile.isEmpty()) {
				connection.setSshAuthMode(SshCredentialContainer.AUTH_MODE.PASSWORD);

			} else {
				connection.setSshAuthMode(SshCredentialContainer.AUTH_MODE.PRIVATE_KEY);
				connection.setSshPrivateKeyPath(sshPrivateKeyFile);
			}
		}

		// Only three mechanism names are recognised. Any other value, blank included, gives NONE
		// without a user name and SHA1 with one. X.509 also takes the client certificate path.
		switch (authMech) {
			case "SCRAM-SHA-1":
				connection.setAuthenticationMode(AuthMechanism.SHA1);
				break;

			case "SCRAM-SHA-256":
				connection.setAuthenticationMode(AuthMechanism.SHA256);
				break;

			case "MONGODB-X509":
				connection.setAuthenticationMode(AuthMechanism.X509);
				connection.setClientCertPath(getString(app, "certRelated", "sslCertPath"));
				break;

			default:
				connection.setAuthenticationMode(StringUtils.isBlank(connection.getUserName()) ?
					AuthMechanism.NONE :
					AuthMechanism.SHA1);
		}

		//ssl connection
		connection.setCertPreference(StringUtils.isBlank(sslCaPath) ? CertificateTrust.ACCEPT_ANY : CertificateTrust.FROM_FILE);
		connection.setRootCaCertPath(sslCaPath);
		connection.setAllowInvalidHostnames(acceptInvalidCertificates);

		return Arrays.asList(
			connection
		);
	}

	/**
	 * Lists candidate app.json files under the user's home: a fixed .config path for every
	 * platform first, then one folder for Mac, for Windows, or for any other system.
	 */
	protected List defaultConfigPaths() {

		List ret = new ArrayList<>();

		ret.add(Paths.get(System.getProperty("user.home"), ".config", "MongoBooster", "app.json"));

		if (PlatformUtils.isMac()) {
			ret.add(Paths.get(System.getProperty("user.home"), "Library", "Application Support", "NoSQLBooster for MongoDB", "app.json"));

		} else if (PlatformUtils.isWindows()) {
			ret.add(Paths.get(System.getProperty("user.home"), "AppData", "Roaming", "NoSQLBooster for MongoDB", "app.json"));

		} else {
			ret.add(Paths.get(System.getProperty("user.home"), ".config", "NoSQLBooster for MongoDB",  "app.json"));
		}

		return ret;
	}

	// Reads the value at the given path but never imports it; always returns an empty string.
	protected String logWarning(Object root, Object... path) {

		DocumentMessages.consume(getValue(root, path));
		return "";
	}

	@Override
	protected Iterable getConfigFiles() {
		return defaultConfigPaths();
	}

	public static NoSQLBoosterConnectionSource getInstance() {
		return instance;
	}

	private NoSQLBoosterConnectionSource() {

	}
}
