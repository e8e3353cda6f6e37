/*
 * Finds MongoDB Compass connection JSON files under the user's per-platform config folders and
 * turns each file into one ConnectionSettings. getConnections drives the flow: collectCompassDirs
 * gathers file paths for four Compass edition folder names, parseFiles reads and parses each file
 * into a BSON Document, and toConnections maps that document's fields onto a new settings object.
 * Any failure while reading, parsing or mapping a file is logged at debug level and skips only
 * that file. A single shared instance is exposed through getInstance.
 */
package app.utils.connman;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.PlatformUtils;
import t3.utils.connman.model.ServerEntry;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;

public class CompassConnectionImporter implements ConnectionSource {

	protected List collectCompassDirs() {
		List dirs = new ArrayList();
		// Each edition name gives its own Connections folder, and files from all of them are
		// merged into one list. The base path depends on the platform: Library/Application Support
		// on macOS, .config on Linux, and AppData/Roaming on anything else.
		for (String name : new String[] { "MongoDB Compass", "MongoDB Compass Community", "MongoDB Compass Readonly", "MongoDB Compass Isolated Edition" }) {
			if (PlatformUtils.isMac()) {
				dirs.addAll(listJsonFiles(System.getProperty("user.home"), "Library", "Application Support", name, "Connections"));
			} else if (PlatformUtils.isLinux()) {
				dirs.addAll(listJsonFiles(System.getProperty("user.home"), ".config", name, "Connections"));
			} else {
				dirs.addAll(listJsonFiles(System.getProperty("user.home"), "AppData", "Roaming", name, "Connections"));
			}
		}
		return dirs;
	}

	protected List listJsonFiles(String base, String... parts) {
		try {
			// Files.walk descends recursively, so .json files in subfolders are also returned.
			// Only regular, readable files whose name ends in ".json" pass the filter.
			return Files.walk(Paths.get(base, parts)).filter(((Predicate<Path>) p -> Files.isRegularFile(p)).and(Files::isReadable).and(p -> p.toFile().getName().endsWith(".json"))).collect(Collectors.toList());
		} catch (NoSuchFileException e) {
			return Collections.emptyList();
		} catch (Exception e) {
			Logger.info(e);
		}
		return Collections.emptyList();
	}

	@Override
	public List getConnections() {
		return parseFiles(collectCompassDirs());
	}

	public List parseFiles(List files) {
		List set = new ArrayList();
		if (files == null) return set;
		for (Path path : (List<Path>) files) {
			try {
				// The lines are rejoined with "\n" and decoded with the platform default charset
				// before parsing. Invalid JSON, or any exception thrown in toConnections, drops
				// only this file.
				set.addAll(toConnections(Document.parse(String.join("\n", Files.readAllLines(path, Charset.defaultCharset())))));
			} catch (Exception e) {
				Logger.debug(e);
			}
		}

		return set;
	}

	@Override
	public String getSourceName() {
		return "MongoDB Compass";
	}

	protected List toConnections(Map map) {
		ConnectionSettings settings = new ConnectionSettings();
		String name = MapValueReader.getString(map, "name");
		String hostname = MapValueReader.getString(map, "hostname");
		String port = MapValueReader.getString(map, "port");
		Boolean ssl = MapValueReader.getBoolean(map, "ssl");
		String username = MapValueReader.getString(map, "mongodbUsername");
		String authenticationDatabase = MapValueReader.getString(map, "authSource");
		String authenticationMechanism = MapValueReader.getString(map, "authMechanism");

		settings.setName(name.trim());
		settings.setHosts(hostname, port);
		// Cluster type and standalone address are set only when setHosts yields exactly one host;
		// otherwise they keep whatever ConnectionSettings already holds.
		if (settings.getHosts().size() == 1) {
			settings.setClusterType(ClusterType.STANDALONE);
			settings.setStandaloneAddress(settings.getHosts().get(0));
		}
		settings.setSslEnabled(ssl);
		settings.setUsername(username);

		settings.setAuthenticationDatabase(authenticationDatabase);
		// Compass mechanism names map to AuthMechanism values, and anything else falls back on the
		// username. For example, "DEFAULT" with username "admin" gives SHA1, and with a blank
		// username gives NONE. A null value makes the switch throw NullPointerException, which
		// parseFiles catches.
		switch (authenticationMechanism) {
			case "SCRAM-SHA-1" -> {
				settings.setAuthMechanism(AuthMechanism.SHA1);
			}
			case "SCRAM-SHA-256" -> {
				settings.setAuthMechanism(AuthMechanism.SHA256);
			}
			case "X.509" -> {
				settings.setAuthMechanism(AuthMechanism.X509);
			}
			default -> {
				settings.setAuthMechanism(StringUtils.isBlank(username) ? AuthMechanism.NONE : AuthMechanism.SHA1);
			}
		}
		
		String sshHostname = MapValueReader.getString(map, "sshTunnelHostname");
		String sshPort = MapValueReader.getString(map, "sshTunnelPort");
		String sshUsername = MapValueReader.getString(map, "sshTunnelUsername");
		String authentication = MapValueReader.getString(map, "sshTunnel");
		
		// SSH host, port and user are copied before the mode is checked, so they stay set even
		// when tunnelling ends up disabled.
		settings.setSshHost(sshHostname);
		settings.setSshPort(sshPort);
		settings.setSshUsername(sshUsername);
		
		// "NONE" and any unknown mode disable the tunnel, and unknown modes are also logged as a
		// warning. The two user modes enable it with password or private-key authentication.
		switch (authentication) {
			case "NONE" -> {
				settings.setSshEnabled(false);
			}
			case "USER_PASSWORD" -> {
				settings.setSshAuthMode(AUTH_MODE.PASSWORD);
				settings.setSshEnabled(true);
			}
			case "USER_IDENTITY_FILE" -> {
				settings.setSshAuthMode(AUTH_MODE.PRIVATE_KEY);
				settings.setSshEnabled(true);
			}
			default -> {
				Logger.warn("Unsupported authentication mode used" + authentication);
				settings.setSshEnabled(false);
			}
		}

		// Each file produces exactly one connection.
		return Collections.singletonList(settings);
	}

	private static final CompassConnectionImporter instance = new CompassConnectionImporter();

	public static CompassConnectionImporter getInstance() {
		return instance;
	}
}
