package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.ServerAddress;

import app.utils.Serializer;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.utils.connman.mongodb.MongoUtils;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.restore.mode.RestoreMode;
import t3.utils.connman.model.ServerEntry;
import t3.utils.mongo.MongoConnection;
import t3.utils.ssl.CertificateTrust;

/**
 * The MongoDB connection core against an in-process server on a free loopback port: saved
 * connections, connecting through the connection manager, listing, writing and reading documents,
 * TLS, storing the settings, and mongodb+srv resolution through the program's DNS client (pointed
 * at a small DNS server on this machine).
 */
class ConnectionCoreTest {

	private static final TinyDns DNS = TinyDns.start();

	static {
		// Read once, when the DNS client classes load: set before anything touches them.
		System.setProperty("3t.dns.servers", "127.0.0.1:" + DNS.port());
	}

	@TempDir
	static Path home;

	private static MongoServer server;
	private static int port;

	@BeforeAll
	static void startServer() {
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		port = server.bind().getPort();
	}

	@AfterAll
	static void stopServer() {
		MongoConnectionManager.getInstance().disconnectAll();
		server.shutdownNow();
		DNS.close();
	}

	private static ConnectionSettings localSettings(String name, int serverPort) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName(name);
		settings.setStandaloneAddress(new ServerEntry("localhost", serverPort));
		settings.setServerSelectionTimeoutMs(3000);
		return settings;
	}

	@Test
	void connectsListsWritesAndReadsBack() throws Exception {
		MongoConnectionManager manager = MongoConnectionManager.getInstance();
		ConnectionSettings settings = localSettings("local", port);
		manager.add(settings);

		DatabaseConnection opened = manager.connect(manager.findConnection(settings.getId()), ConnectionMode.CONNECT,
				ProgressMonitor.NONE).get(20, TimeUnit.SECONDS);
		MongoServerConnection connection = assertInstanceOf(MongoServerConnection.class, opened);
		assertTrue(connection.isVersionKnown());
		assertEquals(connection, manager.getConnection(settings.getId()));

		List<Document> orders = List.of(new Document("_id", 1).append("item", "pen"),
				new Document("_id", 2).append("item", "ink"));
		new MongoConnection().getDocumentOperations().restoreDocuments(connection, "shop", "orders", orders, RestoreMode.ABORT);

		assertTrue(connection.listDatabaseNames().contains("shop"));
		connection.loadCollections("shop", true, null, false);
		assertEquals(List.of("orders"), connection.getCollectionNames("shop"));
		List<Document> read = connection.getDatabase("shop").getCollection("orders").find().into(new ArrayList<>());
		assertEquals(orders, read);

		// A document with an existing _id: ABORT fails, overwriting replaces it.
		List<Document> changed = List.of(new Document("_id", 1).append("item", "pencil"));
		assertThrows(RuntimeException.class, () -> new MongoConnection().getDocumentOperations()
				.restoreDocuments(connection, "shop", "orders", changed, RestoreMode.ABORT));
		new MongoConnection().getDocumentOperations().restoreDocuments(connection, "shop", "orders", changed,
				RestoreMode.OVERWRITE_EXISTING_DOCUMENTS);
		assertEquals("pencil", connection.getDatabase("shop").getCollection("orders").find(new Document("_id", 1)).first().get("item"));
	}

	@Test
	void unreachableServerFailsWithConnectionError() {
		ConnectionSettings settings = localSettings("nobody", 1);
		settings.setServerSelectionTimeoutMs(500);
		ConnectionError error = assertThrows(ConnectionError.class, () -> MongoClientBuilder.getInstance().build(settings));
		// No known cause: the headline, then each server the client waited for.
		assertTrue(error.getMessage().startsWith("Connection failed.\n\nSERVER [localhost:1]"), error.getMessage());
	}

	@Test
	void certificateForAnotherHostIsReportedAsHostnameMismatch() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();
		X500Name name = new X500Name("CN=other.example.test");
		long now = System.currentTimeMillis();
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.TWO, new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
		Path ca = Files.write(home.resolve("other-ca.pem"), MongoUtils.toPem(certificate));
		MongoServer tlsServer = new MongoServer(new MemoryBackend());
		tlsServer.enableSsl(key.getPrivate(), null, certificate);
		int tlsPort = tlsServer.bind().getPort();
		try {
			ConnectionSettings settings = localSettings("other host", tlsPort);
			settings.setServerSelectionTimeoutMs(1000);
			settings.setUseSsl(true);
			settings.setCertPreference(CertificateTrust.FROM_FILE);
			settings.setRootCaCertPath(ca.toString());
			String message = assertThrows(ConnectionError.class, () -> MongoClientBuilder.getInstance().build(settings)).getMessage();
			assertTrue(message.startsWith("SSL Error: The name on the security certificate is invalid"), message);
			assertTrue(message.contains("SERVER [localhost:" + tlsPort + "]"), message);
		} finally {
			tlsServer.shutdownNow();
		}
	}

	@Test
	void userAndPasswordReachTheDriverAsScramCredential() throws Exception {
		ConnectionSettings settings = ConnectionUtils.fromUri("mongodb://clerk:s3cret@db.example.test:27017/?authSource=shop");
		com.mongodb.MongoCredential credential = MongoClientBuilder.getInstance()
				.createClientSettings(settings, null, ProgressMonitor.NONE).getCredential();
		assertEquals("clerk", credential.getUserName());
		assertEquals("shop", credential.getSource());
		assertEquals(com.mongodb.AuthenticationMechanism.SCRAM_SHA_256, credential.getAuthenticationMechanism());
		assertEquals("s3cret", new String(credential.getPassword()));
	}

	@Test
	void connectsWithTlsTrustingTheCaFile() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, key.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
		X509Certificate certificate = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
		Path ca = Files.write(home.resolve("ca.pem"), MongoUtils.toPem(certificate));

		MongoServer tlsServer = new MongoServer(new MemoryBackend());
		tlsServer.enableSsl(key.getPrivate(), null, certificate);
		int tlsPort = tlsServer.bind().getPort();
		try {
			ConnectionSettings settings = localSettings("tls", tlsPort);
			settings.setUseSsl(true);
			settings.setCertPreference(CertificateTrust.FROM_FILE);
			settings.setRootCaCertPath(ca.toString());
			try (MongoServerConnection connection = MongoClientBuilder.getInstance().build(settings)) {
				assertTrue(connection.isConnected());
			}

			// Without TLS the same server does not answer.
			settings.setUseSsl(false);
			settings.setServerSelectionTimeoutMs(1000);
			assertThrows(ConnectionError.class, () -> MongoClientBuilder.getInstance().build(settings));
		} finally {
			tlsServer.shutdownNow();
		}
	}

	@Test
	void storedSettingsReadBackTheSame() {
		ConnectionSettings settings = localSettings("stored", 27018);
		settings.setClusterType(ClusterType.REPLICA_SET);
		settings.setHostAddresses(List.of(new ServerEntry("a.example.test", 27017), new ServerEntry("b.example.test", 27019)));
		settings.setReplicaSetName("rs0");
		settings.setReplicaSetReadPreference(ReadPreferenceMode.SECONDARY_PREFERRED);
		settings.setSrvServer("cluster0.example.test");
		settings.setUseSsl(true);
		settings.setCertPreference(CertificateTrust.FROM_FILE);
		settings.setRootCaCertPath("/etc/ca.pem");
		settings.setAuthenticationMode(AuthMechanism.SHA256);
		settings.setUsername("reader");
		settings.setAuthenticationDatabase("admin");
		settings.setPassword("secret".toCharArray(), true);

		ConnectionSettings read = ConnectionUtils.parseConnection(Serializer.toXML(settings));

		assertTrue(settings.equalsConnection(read));
		assertEquals(settings.getId(), read.getId());
		assertEquals(List.of("a.example.test:27017", "b.example.test:27019"),
				read.getHostList().stream().map(ServerEntry::getAddress).toList());
		assertEquals(ReadPreferenceMode.SECONDARY_PREFERRED, read.getReplicaSetReadPreference());
		assertEquals("secret", read.getUserPassword().getPlainText());
		assertFalse(Serializer.toXML(settings).contains("secret"));
	}

	@Test
	void srvHostResolvesThroughTheProgramsDnsClient() {
		DNS.srv("_mongodb._tcp.cluster0.example.test", 27017, "node1.example.test", 27018, "node2.example.test");
		DNS.srv("_mongodb._tcp.rogue.example.test", 27017, "elsewhere.example.org");
		ConnectionSettings settings = new ConnectionSettings();
		settings.setConnectionScheme(UriScheme.SRV);
		settings.setSrvServer("cluster0.example.test");

		assertEquals(List.of(new ServerAddress("node1.example.test", 27017), new ServerAddress("node2.example.test", 27018)),
				MongoClientBuilder.resolveSrvAddresses(settings));

		settings.setSrvServer("rogue.example.test");
		assertThrows(IllegalStateException.class, () -> MongoClientBuilder.resolveSrvAddresses(settings));
	}

	/**
	 * A DNS server on a loopback UDP port that answers SRV queries from a table and every other
	 * query with "no such name".
	 */
	static final class TinyDns implements Runnable, AutoCloseable {
		private final DatagramSocket socket;
		private final Map<String, List<byte[]>> srv = new HashMap<>();

		private TinyDns(DatagramSocket socket) {
			this.socket = socket;
		}

		static TinyDns start() {
			try {
				TinyDns dns = new TinyDns(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
				Thread thread = new Thread(dns, "TinyDns");
				thread.setDaemon(true);
				thread.start();
				return dns;
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}

		int port() {
			return socket.getLocalPort();
		}

		/** SRV records for a name: pairs of port and target. */
		synchronized void srv(String name, Object... portsAndTargets) {
			List<byte[]> records = new ArrayList<>();
			for (int i = 0; i < portsAndTargets.length; i += 2) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.writeBytes(new byte[] { 0, 0, 0, 0 });
				int p = (Integer) portsAndTargets[i];
				data.write(p >> 8);
				data.write(p);
				data.writeBytes(encodeName((String) portsAndTargets[i + 1]));
				records.add(data.toByteArray());
			}
			srv.put(name.toLowerCase(), records);
		}

		private static byte[] encodeName(String name) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String label : name.split("\\.")) {
				out.write(label.length());
				out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
			}
			out.write(0);
			return out.toByteArray();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[512];
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					byte[] reply = answer(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				} catch (java.io.IOException e) {
					return;
				}
			}
		}

		private synchronized byte[] answer(ByteBuffer query) {
			short id = query.getShort(0);
			int pos = 12;
			StringBuilder name = new StringBuilder();
			for (int len = query.get(pos) & 0xff; len != 0; len = query.get(pos) & 0xff) {
				name.append(name.length() == 0 ? "" : ".").append(new String(query.array(), pos + 1, len, StandardCharsets.US_ASCII));
				pos += len + 1;
			}
			int questionEnd = pos + 5;
			int type = query.getShort(pos + 1) & 0xffff;
			List<byte[]> records = type == 33 ? srv.getOrDefault(name.toString().toLowerCase(), List.of()) : List.of();
			ByteBuffer reply = ByteBuffer.allocate(512);
			reply.putShort(id).putShort((short) (records.isEmpty() ? 0x8183 : 0x8180)).putShort((short) 1)
					.putShort((short) records.size()).putShort((short) 0).putShort((short) 0);
			reply.put(query.array(), 12, questionEnd - 12);
			for (byte[] data : records) {
				reply.putShort((short) 0xC00C).putShort((short) 33).putShort((short) 1).putInt(60)
						.putShort((short) data.length).put(data);
			}
			byte[] out = new byte[reply.position()];
			reply.flip().get(out);
			return out;
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}
