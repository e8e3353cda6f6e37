/*
 * Runs the program's MongoDump and MongoRestore classes as real processes against an in-memory
 * MongoServer. That server holds two documents in shop.orders and is reached through
 * ConnectionSettings set to its port. Shell scripts written into the temp folder launch the
 * stubs.tools main classes with the driver on their classpath, and the tool classes run those
 * scripts. The dump test checks version and option handling, dumps shop, restores it as copy by
 * renaming namespaces, and feeds the restore output through RestoreOutputParser. The second test
 * checks that a path with no tool is rejected when the object is built.
 */
package app.mongo.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.runtime.ToolVersionMode;

/**
 * mongodump and mongorestore (the stand-ins in stubs/) run through the program's tool classes: the
 * options are read from --help, the version from --version, the connection becomes --host, and
 * mongorestore's log lines are read by the restore patterns.
 */
class MongoToolsTest {

	@TempDir
	static Path dir;

	private static MongoServer server;
	private static MongoClient client;
	private static ConnectionSettings settings;

	/** Where a class was loaded from (its jar or classes folder). */
	private static String location(String className) throws Exception {
		// Going through toURI turns escaped characters in the location URL into a plain file path.
		return Path.of(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	/** An executable script that runs a stand-in tool with the driver on its classpath. */
	private static String wrapper(String name, String mainClass) throws Exception {
		// The child JVM gets only this classpath. Each library the main class touches must be
		// listed: its own location, the client, ConnectionString's jar and BSON.
		String classpath = String.join(java.io.File.pathSeparator, location(mainClass), location("com.mongodb.client.MongoClients"),
				location("com.mongodb.ConnectionString"), location("org.bson.Document"));
		Path script = dir.resolve(name);
		// The script execs the JVM that runs the tests and passes "$@", so every argument the tool
		// classes give reaches main unchanged. Single quotes keep paths with spaces intact.
		Files.writeString(script, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' -cp '"
				+ classpath + "' " + mainClass + " \"$@\"\n");
		// The executable bit lets the tool classes run the script as a command. Setting POSIX
		// permissions makes the test depend on a POSIX file system.
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
		return script.toString();
	}

	@BeforeAll
	static void start() {
		server = new MongoServer(new MemoryBackend());
		// The port that bind() reports goes into both the client URI and the ServerEntry, so the
		// test's client and the tools reach the same server.
		int port = server.bind().getPort();
		client = MongoClients.create("mongodb://localhost:" + port);
		client.getDatabase("shop").getCollection("orders")
				.insertMany(List.of(new Document("_id", 1).append("item", "pen"), new Document("_id", 2).append("item", "ink")));
		settings = new ConnectionSettings();
		settings.setName("local");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
	}

	@AfterAll
	static void stop() {
		client.close();
		server.shutdownNow();
	}

	/**
	 * Reads the process output to end of stream, which comes only once the tool closes its output.
	 * The checks that follow therefore see the finished run.
	 */
	private static List<String> output(ToolProcess process) throws Exception {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	void dumpsAFolderAndRestoresItUnderAnotherName() throws Exception {
		MongoDump mongodump = new MongoDump(wrapper("mongodump", "stubs.tools.MongoDumpStandIn"),
				ToolVersionMode.AUTO.getVersionString());
		// With AUTO's version string, matchesVersion(100, 9, 4) must hold and --archive must be
		// among the options read from --help. An unknown option must make createArg throw
		// UnsupportedOptionException.
		assertTrue(mongodump.matchesVersion(100, 9, 4));
		assertTrue(mongodump.supportsOption("--archive"));
		assertThrows(UnsupportedOptionException.class, () -> mongodump.createArg("--noSuchOption", "x"));

		Path out = dir.resolve("dump");
		ToolProcess dump = mongodump.newTool(settings).start(mongodump.createOption(OptionName.DB, "shop"),
				mongodump.createOption(OptionName.OUT, out.toString()));
		// The log must report both documents inserted in start, and the dump must lay out
		// out/shop/orders.bson.
		List<String> dumpLog = output(dump);
		assertTrue(dumpLog.stream().anyMatch(l -> l.contains("done dumping shop.orders (2 documents)")), dumpLog.toString());
		assertTrue(Files.exists(out.resolve("shop").resolve("orders.bson")));

		// Unlike mongodump, this one is built with a null version. NS_FROM and NS_TO rename shop.*
		// to copy.* during the restore.
		MongoRestore mongorestore = new MongoRestore(wrapper("mongorestore", "stubs.tools.MongoRestoreStandIn"), null);
		ToolProcess restore = mongorestore.newTool(settings).start(mongorestore.createOption(OptionName.NS_FROM, "shop.*"),
				mongorestore.createOption(OptionName.NS_TO, "copy.*"), mongorestore.createOption(OptionName.DIR, out.toString()));
		List<Long> restored = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		// Only two callbacks record anything, so the test checks the restored counts and the
		// absence of errors and ignores progress, messages and indexes.
		RestoreOutputParser parser = new RestoreOutputParser(new RestoreProgressListener() {
			@Override
			public void onCollectionStart(String namespace, String restoreFrom, String version, Optional total) {
			}

			@Override
			public void onProgress(String namespace, String restoreFrom, long done, long total) {
			}

			@Override
			public void onMessage(String message) {
			}

			@Override
			public void onDocumentsRestored(String namespace, String message, String restoredMessage, long restoredCount) {
				restored.add(restoredCount);
			}

			@Override
			public void onWarning(String error) {
			}

			@Override
			public void onError(String error) {
				errors.add(error);
			}

			@Override
			public void onIndexRestored(String namespace, String indexingMessage, long indexCount) {
			}

			@Override
			public void onIndexFailed(String namespace, String indexingMessage, long failCount) {
			}
		});
		// Each output line goes to parse in order. A single namespace restoring two documents must
		// give exactly [2], and copy.orders must then hold those 2 documents.
		output(restore).forEach(parser::parse);
		assertEquals(List.of(2L), restored);
		assertTrue(errors.isEmpty(), errors.toString());
		assertEquals(2, client.getDatabase("copy").getCollection("orders").countDocuments());
	}

	@Test
	void aMissingToolIsReported() {
		// The constructor itself throws for a path that does not exist. Its message must contain
		// "could not be found".
		MongoToolException e = assertThrows(MongoToolException.class,
				() -> new MongoDump(dir.resolve("nowhere").toString(), null));
		assertTrue(e.getMessage().contains("could not be found"));
	}
}
