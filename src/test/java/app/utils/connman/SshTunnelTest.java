/*
 * Starts an in-memory MongoDB server and a real sshd on loopback once for the class, then opens
 * saved connections whose SSH tunnel signs in with a generated key and reaches that server. The
 * home directory is moved into the temporary directory first, so the .ssh/known_hosts the second
 * test writes lands there. tunnelled builds fresh settings that each case then adjusts. stop
 * closes the manager's connections before it ends sshd and the MongoDB server.
 */
package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;

/**
 * A saved connection with an SSH tunnel, opened through the connection manager: the program signs
 * in to Debian's sshd (started here on a free loopback port, with a throwaway host key and a key
 * pair made for the test) and reaches the MongoDB server through it.
 */
class SshTunnelTest {

	@TempDir
	static Path dir;

	private static MongoServer mongo;
	private static int mongoPort;
	private static Process sshd;
	private static int sshPort;

	@BeforeAll
	static void start() throws Exception {
		// Set before anything else, so every later read of user.home in this JVM sees the
		// temporary directory.
		System.setProperty("user.home", dir.toString());
		mongo = new MongoServer(new MemoryBackend());
		// The port bind() reports is kept so tunnelled can point the connection's address at it.
		mongoPort = mongo.bind().getPort();

		// host_key becomes sshd's host key and user_key the client's key; run fails the setup if
		// ssh-keygen exits non-zero.
		run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("host_key").toString());
		run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("user_key").toString());
		// Only user_key's public half is listed, so host_key, though a valid key, cannot sign in;
		// the wrong-key case relies on that.
		Files.copy(dir.resolve("user_key.pub"), dir.resolve("authorized_keys"));
		// Port 0 asks the system for a free loopback port; the socket is closed at once so sshd
		// can bind that number itself.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sshPort = free.getLocalPort();
		}
		// Every path points into the temporary directory, StrictModes no skips sshd's ownership
		// checks on those files, and only key sign-in is enabled; the trailing empty element ends
		// the file with a newline.
		Path config = Files.writeString(dir.resolve("sshd_config"), String.join("\n",
				"Port " + sshPort,
				"ListenAddress 127.0.0.1",
				"HostKey " + dir.resolve("host_key"),
				"AuthorizedKeysFile " + dir.resolve("authorized_keys"),
				"PidFile " + dir.resolve("sshd.pid"),
				"PasswordAuthentication no",
				"KbdInteractiveAuthentication no",
				"PubkeyAuthentication yes",
				"PermitRootLogin prohibit-password",
				"AllowTcpForwarding yes",
				"StrictModes no",
				"UsePAM no", ""));
		if ("root".equals(System.getProperty("user.name"))) {
			// sshd run by root wants its privilege separation directory
			Files.createDirectories(Path.of("/run/sshd"));
		}
		// -D keeps sshd in the foreground as a child that stop can destroy, and -e sends its log
		// to stderr, which is merged into sshd.log.
		sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
		// Polls every 100 ms at most 100 times, about 10 seconds, and returns as soon as a
		// connection to the port succeeds.
		for (int i = 0; i < 100 && !listening(sshPort); i++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() {
		// Closing the connections first ends the tunnel before sshd goes away.
		MongoConnectionManager.getInstance().disconnectAll();
		if (sshd != null) {
			sshd.destroy();
		}
		mongo.shutdownNow();
	}

	/**
	 * Reading the merged output to its end before waitFor keeps the child from stalling on a full
	 * pipe; the command line is the failure message.
	 */
	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor(), String.join(" ", command));
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static ConnectionSettings tunnelled(String name) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName(name);
		settings.setStandaloneAddress(new ServerEntry("localhost", mongoPort));
		settings.setServerSelectionTimeoutMs(5000);
		settings.setSshEnabled(true);
		settings.setSshHost("127.0.0.1");
		settings.setSshPort(sshPort);
		settings.setSshUserName(System.getProperty("user.name"));
		settings.setSshAuthMode(AuthMode.SSH_PRIVATE_KEY);
		settings.setSshPrivateKeyPath(dir.resolve("user_key").toString());
		return settings;
	}

	@Test
	void opensTheConnectionThroughTheSshServer() throws Exception {
		MongoConnectionManager manager = MongoConnectionManager.getInstance();
		ConnectionSettings settings = tunnelled("through ssh");
		manager.add(settings);

		// connect returns a future; the 30-second wait covers the SSH sign-in and server
		// selection, and the result must be a MongoServerConnection.
		MongoServerConnection connection = assertInstanceOf(MongoServerConnection.class, manager
				.connect(manager.findConnection(settings.getId()), ConnectionMode.CONNECT, ProgressMonitor.NONE)
				.get(30, TimeUnit.SECONDS));
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1).append("item", "pen"));
		assertEquals(List.of(new Document("_id", 1).append("item", "pen")),
				connection.getDatabase("shop").getCollection("orders").find().into(new java.util.ArrayList<>()));

		// The SSH server is the only way in: a wrong SSH key is refused, so nothing connects.
		ConnectionSettings wrongKey = tunnelled("wrong key");
		// host_key is not in authorized_keys, so sshd refuses it; the 2-second selection timeout
		// keeps the failing case short.
		wrongKey.setSshPrivateKeyPath(dir.resolve("host_key").toString());
		wrongKey.setServerSelectionTimeoutMs(2000);
		assertThrows(ConnectionError.class, () -> MongoClientBuilder.getInstance().build(wrongKey));
	}

	@Test
	void refusesAnSshServerWhoseKeyIsNotTheOneInKnownHosts() throws Exception {
		// known_hosts lists another key for this server than the one it shows
		String otherKey = Files.readString(dir.resolve("user_key.pub")).trim();
		Files.createDirectories(dir.resolve(".ssh"));
		// A non-standard port is written in the [host]:port form, so this entry pairs localhost at
		// sshPort with user_key's public key instead of the host key sshd shows.
		Files.writeString(dir.resolve(".ssh/known_hosts"), "[localhost]:" + sshPort + " " + otherKey + "\n");
		ConnectionSettings settings = tunnelled("other host key");
		// The entry is for localhost, so connecting by that name makes the lookup find the
		// mismatching key.
		settings.setSshHost("localhost");
		settings.setServerSelectionTimeoutMs(2000);
		assertThrows(ConnectionError.class, () -> MongoClientBuilder.getInstance().build(settings));
	}
}
