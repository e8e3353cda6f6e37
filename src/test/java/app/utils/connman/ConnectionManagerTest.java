package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.AppPaths;
import t3.utils.connman.model.ServerEntry;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.gui.connection.ConnectionStringMasker;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;

/**
 * The connection manager's list: connections in folders, duplicated and deleted, saved with
 * their passwords kept apart (encrypted) and read back by a fresh store; connections imported
 * from a Compass connection file; and a connection written as a connection string.
 */
class ConnectionManagerTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void home() {
		System.setProperty("user.home", home.toString());
	}

	private static ConnectionStore store() {
		return store("manager-test.xml");
	}

	private static ConnectionStore store(String fileName) {
		return new ConnectionStore(fileName, ConnectionSettings::new) {
		};
	}

	@Test
	void keepsFoldersCopiesAndSecretsAcrossARestart() throws Exception {
		ConnectionStore store = store();
		ConnectionDescriptor team = store.createFolder("Team", null);
		ConnectionSettings orders = (ConnectionSettings) store.createConnection(team.getId());
		orders.setName("orders");
		orders.setStandaloneAddress(new ServerEntry("db.example.test", 27017));
		orders.setAuthMechanism(AuthMechanism.SHA256);
		orders.setUsername("clerk");
		orders.setPassword("s3cret!".toCharArray(), true);
		store.add(orders);
		ConnectionDescriptor copy = store.duplicate(orders.getId());
		ConnectionDescriptor spare = store.createConnection(null);
		spare.setName("spare");
		store.add(spare);
		store.delete(List.of(spare));

		Path file = AppPaths.resolve("manager-test.xml");
		assertFalse(Files.readString(file).contains("s3cret!"));

		ConnectionStore restarted = store();
		assertEquals(List.of("Team", "orders", copy.getName()),
				restarted.getAllNodes().stream().map(ConnectionDescriptor::getName).toList());
		ConnectionSettings read = (ConnectionSettings) restarted.findNode(orders.getId());
		assertEquals(team.getId(), read.getParentId());
		assertEquals("s3cret!", read.getUserPassword().getPlainText());
		assertNotEquals(orders.getId(), copy.getId());
		assertEquals(List.of(orders.getId(), copy.getId()), restarted.getHierarchy().getDescendants(restarted.findNode(team.getId()), false)
				.stream().map(ConnectionDescriptor::getId).toList());
	}

	@Test
	void aSavedListThatCannotBeReadIsKeptWhenTheListIsSavedAgain() throws Exception {
		ConnectionStore store = store("damaged-test.xml");
		ConnectionDescriptor orders = store.createConnection(null);
		orders.setName("orders");
		store.add(orders);
		Path file = AppPaths.resolve("damaged-test.xml");
		String saved = Files.readString(file);
		String damaged = saved.substring(0, saved.length() / 2);
		Files.writeString(file, damaged);

		ConnectionStore restarted = store("damaged-test.xml");
		ConnectionDescriptor spare = restarted.createConnection(null);
		spare.setName("spare");
		restarted.add(spare);

		assertEquals(damaged, Files.readString(file.resolveSibling("damaged-test.xml.bak")));
	}

	@Test
	void aCopyOfAConnectionLeavesThePasswordsItKeepsInTheSecretStore() {
		ConnectionStore store = store("secret-store-test.xml");
		ConnectionSettings shared = (ConnectionSettings) store.createConnection(null);
		shared.setName("shared");
		shared.setUseLocalSecrets(false);
		store.add(shared);
		SecretStore.INSTANCE.setPassword(shared.getIdString(), new SecureValue("s3cret!".toCharArray()));

		ConnectionSettings read = (ConnectionSettings) store("secret-store-test.xml").findNode(shared.getId());
		// The shell and the windows of one server work on such a copy.
		ConnectionSettings copy = new ConnectionSettings(read);

		assertEquals("s3cret!", copy.getUserPassword().getPlainText());
		assertEquals("s3cret!", store("secret-store-test.xml").findNode(shared.getId()).getUserPassword().getPlainText());
	}

	@Test
	void importsCompassConnectionsAndWritesConnectionStrings() throws Exception {
		Path compass = Files.writeString(home.resolve("compass.json"), """
				{"name": " Reporting ", "hostname": "rs1.example.test,rs2.example.test", "port": "27018", "ssl": true,
				 "mongodbUsername": "reader", "authSource": "admin", "authMechanism": "SCRAM-SHA-256",
				 "sshTunnel": "USER_IDENTITY_FILE", "sshTunnelHostname": "bastion.example.test", "sshTunnelPort": "2222",
				 "sshTunnelUsername": "ops"}
				""");
		List<?> imported = CompassConnectionImporter.getInstance().parseFiles(List.of(compass));
		ConnectionSettings reporting = (ConnectionSettings) imported.get(0);
		assertEquals("Reporting", reporting.getName());
		assertEquals(List.of("rs1.example.test:27018", "rs2.example.test:27018"),
				reporting.getHostList().stream().map(ServerEntry::getAddress).toList());
		assertTrue(reporting.isSshTunnelEnabled());
		assertEquals(AuthMode.SSH_PRIVATE_KEY, reporting.getSshAuthMode());
		assertEquals(AUTH_MODE.PRIVATE_KEY, reporting.getSshSettings().getAuthMode());

		reporting.setSshEnabled(false);
		reporting.setClusterType(ClusterType.REPLICA_SET);
		reporting.setReplicaSetName("rs0");
		reporting.setPassword("pa ss".toCharArray(), true);
		String uri = UriBuilder.build(reporting, null, true, true, true, true);
		assertEquals("mongodb://reader:pa%20ss@rs1.example.test:27018,rs2.example.test:27018/?replicaSet=rs0"
				+ "&readPreference=primary&authSource=admin&authMechanism=SCRAM-SHA-256&tls=true", uri);
		ConnectionSettings back = ConnectionUtils.fromUri(uri);
		assertEquals(reporting.getHostList(), back.getHostList());
		assertEquals("pa ss", back.getUserPassword().getPlainText());
		// Credentials and every option not known to be harmless are hidden.
		assertEquals("mongodb://XXX:XXX@rs1.example.test:27018,rs2.example.test:27018/?replicaSet=rs0&readPreference=primary"
				+ "&authSource=XXX&authMechanism=SCRAM-SHA-256&tls=true", maskedOf(uri));
	}

	private static String maskedOf(String uri) throws Exception {
		java.lang.reflect.Method mask = ConnectionStringMasker.class.getDeclaredMethod("maskConnectionString", String.class);
		mask.setAccessible(true);
		return (String) mask.invoke(null, uri);
	}
}
