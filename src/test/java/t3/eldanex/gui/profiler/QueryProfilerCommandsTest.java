/*
 * Checks the commands ProfilerCommands builds and how its reading side behaves on an in-memory
 * server that refuses profiling and explain. Level commands are compared with exact documents; an
 * explain command is built from a hand-made profile entry; describe turns a hand-written explain
 * reply into a stage summary. No data is inserted, so the tests depend only on the server being
 * reachable.
 */
package t3.eldanex.gui.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ExplainVerbosity;

/**
 * The commands the query profiler sends: reading and setting the profiling level, reading the
 * recorded operations, explaining a recorded query. The in-process server has no profile and no
 * explain command, so there the profiler's error path runs.
 */
class QueryProfilerCommandsTest {

	private static MongoServer server;
	/**
	 * Built once for the class and closed before the server shuts down.
	 */
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		server = new MongoServer(new MemoryBackend());
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("profiler");
		settings.setStandaloneAddress(new ServerEntry("localhost", server.bind().getPort()));
		// Three seconds bounds the driver's wait for a server, so setup fails fast if the bind did
		// not work.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void profilingLevelAndRecordedOperations() {
		// Level -1 only asks for the current level, so no slowms goes with it.
		assertEquals(new Document("profile", -1), ProfilerCommands.levelCommand(-1, -1));
		// At level 0 the threshold of 100 is dropped; slowms is added only at level 1.
		assertEquals(new Document("profile", 0), ProfilerCommands.levelCommand(0, 100));
		assertEquals(new Document("profile", 1).append("slowms", 100), ProfilerCommands.levelCommand(1, 100));

		// The stand-in does not profile: the command fails the way the profiler reports it.
		MongoCommandException refused = assertThrows(MongoCommandException.class,
				() -> connection.getDatabase("shop").runCommand(ProfilerCommands.levelCommand(-1, -1)));
		// Code 59 is the server's "command not found" code, the reply a server without a profile
		// command gives.
		assertEquals(59, refused.getErrorCode());
		// Reading the recorded operations gives an empty list here instead of throwing.
		assertTrue(ProfilerCommands.readEntries(connection, "shop").isEmpty());
	}

	@Test
	void explainOfARecordedQuery() {
		// The recorded command carries session and database fields, lsid and $db, that the explain
		// command must leave out.
		Document entry = new Document("op", "query").append("ns", "shop.orders").append("command",
				new Document("find", "orders").append("filter", new Document("qty", new Document("$gt", 2)))
						.append("lsid", new Document("id", 1)).append("$db", "shop"));
		Document command = ProfilerCommands.explainCommand(entry, ExplainVerbosity.EXECUTION_STATS);
		// Only the find and its filter are wrapped, and the verbosity goes in the server's
		// camel-case spelling.
		assertEquals(new Document("explain", new Document("find", "orders").append("filter", new Document("qty", new Document("$gt", 2))))
				.append("verbosity", "executionStats"), command);
		// An insert entry gives null, so callers must check for null before sending an explain.
		assertNull(ProfilerCommands.explainCommand(new Document("op", "insert").append("command", new Document("insert", "orders")), ExplainVerbosity.EXECUTION_STATS));

		assertThrows(MongoCommandException.class, () -> connection.getDatabase("shop").runCommand(command));

		// A FETCH stage over an IXSCAN child, with execution time 3 ms at the top level.
		Document reply = Document.parse("{executionStats: {executionTimeMillis: 3, executionStages: {stage: 'FETCH', nReturned: 2, docsExamined: 2,"
				+ " inputStage: {stage: 'IXSCAN', indexName: 'qty_1', nReturned: 2, keysExamined: 2}}}}");
		// One line per stage: the root line carries the time, each child is indented two more
		// spaces, and an index scan shows its index name in parentheses.
		assertEquals("FETCH, 3 ms, returned 2, docs examined 2\n  IXSCAN (qty_1), returned 2, keys examined 2\n",
				ProfilerCommands.describe(new ExplainResult(reply)));
	}
}
