package t3.utils.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import t3.utils.connman.model.ServerEntry;

/**
 * The stored functions of a database (its system.js collection), as the function manager reads
 * and writes them, against an in-process server. The stand-in refuses client writes to system
 * collections, so saving and deleting are checked up
 * to the server's answer.
 */
class FunctionDataServiceTest {

	@TempDir
	static Path home;

	private static MemoryBackend backend;
	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void connect() throws Exception {
		// Settings go under user.home, here the temporary folder.
		System.setProperty("user.home", home.toString());
		backend = new MemoryBackend();
		server = new MongoServer(backend);
		// bind() with no arguments takes a free port, read back here.
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("functions");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// Three seconds for server selection make an unreachable server fail quickly instead of
		// holding up the test.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void listsAndReadsFunctionsAndPassesOnRefusedWrites() throws Exception {
		// The stand-in refuses client writes to system collections: the functions are put in on its side.
		de.bwaldvogel.mongo.MongoCollection<?> systemJs = backend.resolveDatabase("app").createCollectionOrThrowIfExists("system.js");
		systemJs.addDocument(new de.bwaldvogel.mongo.bson.Document("_id", "twice").append("value",
				new BsonJavaScript("function (x) { return 2 * x; }")));
		systemJs.addDocument(new de.bwaldvogel.mongo.bson.Document("_id", "add").append("value",
				new BsonJavaScript("function (a, b) { return a + b; }")));

		FunctionDataService service = new FunctionDataService();
		// The names come back in name order, not in the order they were put in.
		assertEquals(List.of("add", "twice"), await(done -> service.fetchFunctionList(connection, "app",
				(names, date) -> done.complete(names), done::completeExceptionally)));
		assertEquals("function (a, b) { return a + b; }", await(done -> service.fetchFunction(connection, "app", "add",
				done::complete, done::completeExceptionally)));
		// A name with no function is left out of the map rather than failing the whole fetch.
		Map<String, String> bodies = await(done -> service.fetchFunctions(connection, "app", List.of("twice", "gone"),
				done::complete, done::completeExceptionally));
		assertEquals(Map.of("twice", "function (x) { return 2 * x; }"), bodies);

		// Overwriting asks first; a no writes nothing.
		assertFalse(service.saveFunction(connection, "app", "add", "function () {}", () -> false));
		// Saving is an upsert of { _id, value: Code }; the stand-in answers it with its refusal, handed to the caller.
		Throwable refused = awaitError(done -> service.saveFunctionAsync(connection, "app", "neg", "function (x) { return -x; }",
				null, saved -> done.complete(null), done::complete));
		assertInstanceOf(MongoWriteException.class, refused);
		// The server's own error code is kept on the exception handed to the caller.
		assertEquals(10156, ((MongoWriteException) refused).getCode());

		// Deleting is a deleteMany on system.js, which the stand-in refuses as well (InvalidNamespace).
		Throwable notDeleted = awaitError(done -> service.deleteFunctions(connection, "app", List.of("add"),
				() -> done.complete(null), done::complete));
		assertEquals(73, assertInstanceOf(MongoCommandException.class, notDeleted).getErrorCode());
		// The refused delete leaves both functions listed.
		assertEquals(List.of("add", "twice"), await(done -> service.fetchFunctionList(connection, "app",
				(names, date) -> done.complete(names), done::completeExceptionally)));
		// An unknown name ends in the error callback, with the name in its message.
		Throwable missing = awaitError(done -> service.fetchFunction(connection, "app", "gone", body -> done.complete(null),
				done::complete));
		assertTrue(missing.getMessage().contains("gone"));
	}

	/**
	 * The success callback completes the future with null, which fails the assertion, so only the
	 * error path passes.
	 */
	private static Throwable awaitError(java.util.function.Consumer<CompletableFuture<Throwable>> call) throws Exception {
		CompletableFuture<Throwable> done = new CompletableFuture<>();
		call.accept(done);
		Throwable error = done.get(20, TimeUnit.SECONDS);
		assertNotNull(error, "expected an error");
		return error;
	}

	/**
	 * Turns a callback call into a blocking wait of at most 20 seconds, so a callback that never
	 * comes fails the test instead of hanging it.
	 */
	private static <T> T await(java.util.function.Consumer<CompletableFuture<T>> call) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<>();
		call.accept(done);
		return done.get(20, TimeUnit.SECONDS);
	}
}
