/*
 * Runs a real mongosh process through ShellSession against an in-process MongoDB server holding
 * two documents in shop.orders. Each test is skipped when the shell path from
 * AppPaths.getBundledMongoshPath() is not executable. Each test starts a session with a progress
 * monitor, runs commands and stops the session in finally. Results are read from the shell's text
 * output and, for writes, from the driver connection built at start.
 */
package t3.utils.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.AppPaths;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.tools.ShellProcessFactory;
import t3.utils.connman.model.ServerEntry;

/**
 * The IntelliShell session: mongosh (the shell the settings point to, by default the one installed
 * in mongosh/bin of the start folder) started by the program, given its helper script, connected
 * to an in-process server, running commands and reporting its status.
 */
class ShellSessionTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void connect() throws Exception {
		// Sets user.home to the temporary folder before any settings or connection are built.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		// bind() without arguments picks a free port, which the connection settings then use.
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("shell");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// A three-second server selection timeout makes an unreachable server fail quickly.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		// qty is 5 and 1, so the filter qty > 2 later matches exactly one document.
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));
	}

	@AfterAll
	static void stop() {
		if (connection != null) {
			connection.close();
		}
		server.shutdownNow();
	}

	@Test
	void runsCommandsInMongoshAgainstTheServer() throws Exception {
		// Skips the test, rather than failing it, when mongosh is missing.
		assumeTrue(Files.isExecutable(AppPaths.getBundledMongoshPath()),
				"mongosh is not installed in " + AppPaths.getBundledMongoshPath() + " (see the README)");
		List<String> steps = new ArrayList<>();
		ShellSession session = new ShellSession(connection, "shop", () -> { }, ShellProcessFactory.forSettings(connection.getSettings()),
				null);
		try {
			// Records each step name, and again with " ok" or " failed" at its end, so the
			// assertions can find the shell's connecting step.
			session.start(new ProgressMonitor() {
				@Override
				public void startStep(String name) {
					steps.add(name);
				}

				@Override
				public void endStep(String name, boolean success, Throwable failure, boolean ignoreFailure) {
					steps.add(name + (success ? " ok" : " failed"));
				}

				@Override
				public String getCurrentStep() {
					return null;
				}

				@Override
				public void finish() {
				}
			});
			ShellOutput started = session.getStartResult();
			// The start output's text becomes the failure message when no shell status was read.
			assertNotNull(started.getShellStatus(), started.getText());
			assertTrue(steps.stream().anyMatch(step -> step.startsWith("Connecting shell") && step.endsWith(" ok")), steps.toString());
			ShellStatus status = session.getStatus();
			assertEquals("shop", status.getDb(), status.toString());

			ShellOutput count = session.run(new ShellCommand("db.orders.countDocuments({ qty: { $gt: 2 } })", true));
			// Only _id 1 (qty 5) passes qty > 2, so the printed count is "1".
			assertEquals("1", count.getText().trim(), count.toString());

			ShellOutput inserted = session.run(new ShellCommand("db.orders.insertOne({ _id: 3, item: 'cap', qty: 9 })", true));
			assertTrue(inserted.getText().contains("acknowledged"), inserted.toString());
			// Counting through the driver connection shows the shell's insert reached the same
			// server: 2 seeded plus 1 inserted makes 3.
			assertEquals(3, connection.getDatabase("shop").getCollection("orders").countDocuments());

			ShellOutput found = session.run(new ShellCommand("db.orders.find({ _id: 3 }).toArray()", true));
			assertTrue(found.getText().contains("cap"), found.toString());

			// After switching, the session status must report admin as the current database.
			session.switchDatabase("admin", true);
			assertEquals("admin", session.getStatus().getDb());
		} finally {
			// Stops the shell process even when an assertion fails.
			session.stop(true);
		}
	}

	@Test
	void readsAnOutputLineOfDotsAndATab() throws Exception {
		assumeTrue(Files.isExecutable(AppPaths.getBundledMongoshPath()),
				"mongosh is not installed in " + AppPaths.getBundledMongoshPath() + " (see the README)");
		ShellSession session = new ShellSession(connection, "shop", () -> { }, ShellProcessFactory.forSettings(connection.getSettings()),
				null);
		try {
			session.start(ProgressMonitor.NONE);
			ShellOutput printed = assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> session.run(new ShellCommand("print('...\\tx')", true)));
			assertEquals("x", printed.getText().trim(), printed.toString());
		} finally {
			session.stop(true);
		}
	}

	@Test
	void loadsTheRcFileOfTheConnection() throws Exception {
		assumeTrue(Files.isExecutable(AppPaths.getBundledMongoshPath()),
				"mongosh is not installed in " + AppPaths.getBundledMongoshPath() + " (see the README)");
		// The rc file defines a global that exists in the shell only if the file is loaded.
		Path rcFile = Files.writeString(home.resolve("rc.js"), "globalThis.fromRcFile = 'rc loaded';\n");
		// A copy of the shared settings, so turning on the rc file does not change the shared
		// connection.
		ConnectionSettings settings = new ConnectionSettings(connection.getSettings());
		settings.setUseMongoRcFile(true);
		settings.setMongoRcFilePath(rcFile.toString());
		MongoServerConnection rcConnection = MongoClientBuilder.getInstance().build(settings);
		ShellSession session = new ShellSession(rcConnection, "shop", () -> { }, ShellProcessFactory.forSettings(settings),
				null);
		try {
			session.start(ProgressMonitor.NONE);
			ShellOutput printed = session.run(new ShellCommand("print(fromRcFile)", true));
			assertEquals("rc loaded", printed.getText().trim(), printed.toString());
		} finally {
			session.stop(true);
			// This connection is built only for this test, so it is closed here together with its
			// session.
			rcConnection.close();
		}
	}
}
