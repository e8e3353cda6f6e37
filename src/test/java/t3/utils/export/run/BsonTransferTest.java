/*
 * Registers a connection to an in-memory MongoDB server whose mongodump and mongorestore tools are
 * shell scripts that start given Java main classes. Export and import therefore launch these
 * scripts as external programs. One test dumps shop to a folder and restores it into another
 * database, then does the same through a gzipped archive. The other dumps into a folder that does
 * not exist and checks that the failure reaches both the unit result and the listener.
 */
package t3.utils.export.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.tools.ToolBinary;

/**
 * BSON export (mongodump) and BSON folder and archive import (mongorestore), with the stand-in
 * tools set as the connection's tools.
 */
class BsonTransferTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static UUID connectionId;
	private static MongoServerConnection connection;

	/**
	 * Ignores success and cancel, and rethrows any failure as an AssertionError from inside the
	 * runner's callback.
	 */
	private static final OperationListener QUIET = new OperationListener() {
		@Override
		public void onSuccess(OperationResult result) {
		}

		@Override
		public void onCancelled(OperationResult result) {
		}

		@Override
		public void onFailed(OperationResult result, Throwable ex) {
			throw new AssertionError(ex);
		}

	};

	/**
	 * Turns the code-source URL the class was loaded from, a jar or a class folder, into a file
	 * path the child JVM can put on its class path.
	 */
	private static String location(String className) throws Exception {
		return Path.of(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	/**
	 * Writes an sh script that execs this JVM's java binary with the main class and passes all
	 * arguments through as "$@"; setPosixFilePermissions needs a POSIX file system.
	 */
	private static String wrapper(String name, String mainClass) throws Exception {
		// Three driver classes are located one by one, since they may sit in different jars.
		String classpath = String.join(File.pathSeparator, location(mainClass), location("com.mongodb.client.MongoClients"),
				location("com.mongodb.ConnectionString"), location("org.bson.Document"));
		Path script = home.resolve(name);
		Files.writeString(script, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' -cp '"
				+ classpath + "' " + mainClass + " \"$@\"\n");
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
		return script.toString();
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("local");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// With the global tool settings switched off, the connection carries its own tool paths,
		// the two scripts set below.
		settings.setUseGlobalMongoToolSettings(false);
		settings.setMongodumpToolV2(new ToolBinary(wrapper("mongodump", "stubs.tools.MongoDumpStandIn")));
		settings.setMongorestoreToolV2(new ToolBinary(wrapper("mongorestore", "stubs.tools.MongoRestoreStandIn")));
		MongoConnectionManager.getInstance().add(settings);
		connectionId = settings.getId();
		// Connections.open looks the connection up by id, so add must come first.
		connection = Connections.open(connectionId);
		connection.getDatabase("shop").getCollection("orders")
				.insertMany(List.of(new Document("_id", 1).append("item", "pen"), new Document("_id", 2).append("item", "ink")));
	}

	@AfterAll
	static void stop() {
		MongoConnectionManager.getInstance().disconnectAll();
		server.shutdownNow();
	}

	@Test
	void dumpsAndRestoresAFolderAndAnArchive() throws Exception {
		Path folder = home.resolve("dump");
		ExportSpec dump = new ExportSpec().addSource(SourceSpec.database(connectionId, "shop")).setFormat(ExportFormat.MONGODUMP)
				.setTarget(ContainerTarget.folder(folder.toString()));
		// get(0) takes the first unit result, and its total count is expected to equal the two
		// orders.
		assertEquals(2, new MongodumpExport(dump).run(QUIET).get(0).result().getTotalCount());
		// Matches mongodump's folder layout: one folder per database, with one .bson file per
		// collection.
		assertTrue(Files.exists(folder.resolve("shop").resolve("orders.bson")));

		// With restored as the target database and no collection given, orders is expected to
		// arrive as restored.orders.
		OperationResult restored = new MongorestoreImport(new ImportSpec().setKind(ImportSpec.Kind.BSON_FOLDER)
				.setSourcePath(folder.toString()).setTarget(connectionId, "restored", null)).run(QUIET);
		assertEquals(2, restored.getTotalCount());
		assertEquals(2, connection.getDatabase("restored").getCollection("orders").countDocuments());

		Path archive = home.resolve("shop.archive");
		// Switches the export to a single gzipped archive file written to shop.archive.
		new MongodumpExport(dump.setArchive(true).setGzip(true).setTarget(ContainerTarget.file(archive.toString()))).run(QUIET);
		// The import must also ask for gzip to read the compressed archive; the shop namespaces
		// are expected to land in fromArchive.
		new MongorestoreImport(new ImportSpec().setKind(ImportSpec.Kind.BSON_ARCHIVE).setGzip(true).setDrop(true).setNsInclude("shop.*")
				.setSourcePath(archive.toString()).setTarget(connectionId, "fromArchive", null)).run(QUIET);
		assertEquals("pen", connection.getDatabase("fromArchive").getCollection("orders").find(new Document("_id", 1)).first().get("item"));
	}

	@Test
	void aDumpTheToolFailsIsReportedAsFailed() throws Exception {
		// The parent folder missing does not exist, so the dump has nowhere to write.
		Path archive = home.resolve("missing").resolve("shop.archive");
		ExportSpec dump = new ExportSpec().addSource(SourceSpec.collection(connectionId, "shop", "orders"))
				.setFormat(ExportFormat.MONGODUMP).setArchive(true).setTarget(ContainerTarget.file(archive.toString()));
		// Collects failures instead of throwing them, so the test can compare them with the unit
		// result.
		List<Throwable> failures = new java.util.ArrayList<>();
		ExportRunner.UnitResult result = new MongodumpExport(dump).run(new OperationListener() {
			@Override
			public void onSuccess(OperationResult result) {
			}

			@Override
			public void onCancelled(OperationResult result) {
			}

			@Override
			public void onFailed(OperationResult result, Throwable ex) {
				failures.add(ex);
			}
		}).get(0);
		assertTrue(result.failed());
		// The listener is expected to be called exactly once, with the same Throwable that the
		// unit result holds.
		assertEquals(List.of(result.error()), failures);
		// The message is expected to name the missing folder.
		assertTrue(result.error().getMessage().contains("missing"), result.error().getMessage());
	}
}
