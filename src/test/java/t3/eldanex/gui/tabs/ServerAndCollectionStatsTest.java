/*
 * Starts an in-memory MongoDB server on a free port, connects to it through MongoClientBuilder and
 * seeds the shop database with two orders and one customer. It then reads server status, build
 * info and database, collection and index statistics through the connection's stats reader. Each
 * reader call takes a success callback and a failure callback, and the read helper turns that pair
 * into a future with a time limit. The chart tests build status documents by hand, so the
 * change-per-second arithmetic is checked without the server.
 */
package t3.eldanex.gui.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.utils.hex.JsonDocumentReader;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DocumentAttribute;

/**
 * Server status, build info, status charts and database / collection statistics, read the way the
 * status and statistics tabs read them, from an in-process server.
 */
class ServerAndCollectionStatsTest {

	/**
	 * Shared by every test: set once in start and released in stop.
	 */
	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		server = new MongoServer(new MemoryBackend());
		// bind() with no arguments takes a free port, so the settings must be given the port it
		// returns.
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("stats");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// A short selection timeout makes an unreachable server fail the setup quickly instead of
		// stalling it.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		// Two orders and one customer give the counts asserted later: two collections in shop and
		// a count of 2 in orders.
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(new Document("_id", 1).append("item", "pen"),
				new Document("_id", 2).append("item", "ink")));
		connection.getDatabase("shop").getCollection("customers").insertOne(new Document("_id", 1));
	}

	@AfterAll
	static void stop() {
		// The client is closed before the server, so it does not lose its server while still open.
		connection.close();
		server.shutdownNow();
	}

	/**
	 * The reader gets the future and passes complete as the success callback and
	 * completeExceptionally as the failure callback; get then returns the value, throws
	 * ExecutionException for a reported failure, or throws TimeoutException after 10 seconds.
	 */
	private static <T> T read(Consumer<CompletableFuture<T>> reader) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		reader.accept(result);
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	void serverStatusBuildInfoAndChartPoints() throws Exception {
		DocumentAttribute status = read(f -> connection.getStatsReader().readServerStatus(f::complete, f::completeExceptionally));
		assertTrue(status.hasChild("uptime"));
		DocumentAttribute buildInfo = read(f -> connection.getStatsReader().readBuildInfo(f::complete, f::completeExceptionally));
		// The version string the in-process server reports in its build info.
		assertEquals("5.0.0", buildInfo.getChild("version").getValue());

		// The connections chart plots the server's current connections as they are.
		Document raw = connection.getDatabase("admin").runCommand(new Document("serverStatus", 1));
		// Index 0 of createAll is the connections chart; it is sampled with no earlier status
		// because a current value needs none.
		ServerStatusChart connections = ServerStatusChart.createAll().get(0);
		// At least this test's own client is connected, so the value is 1 or more.
		assertTrue(connections.sample(raw, null)[0] >= 1);
	}

	@Test
	void countersArePlottedAsChangePerSecond() {
		// Index 1 is the operations chart: its first two columns are insert and query, and the
		// third is a counter these documents lack.
		ServerStatusChart operations = ServerStatusChart.createAll().get(1);
		Document before = new Document("localTime", new Date(10_000)).append("opcounters", new Document("insert", 10).append("query", 4));
		Document after = new Document("localTime", new Date(12_000)).append("opcounters", new Document("insert", 30).append("query", 4));
		// Worked example: insert rises from 10 to 30 while localTime moves from 10,000 ms to
		// 12,000 ms, so 20 / 2 s = 10 per second; query stays at 4, giving 0.
		double[] rates = operations.sample(after, before);
		assertEquals(10.0, rates[0]);
		assertEquals(0.0, rates[1]);
		// No earlier status yet, or a counter the server does not report: no point.
		assertTrue(Double.isNaN(operations.sample(after, null)[0]));
		// The third counter is missing from opcounters, so its value is NaN rather than 0.
		assertTrue(Double.isNaN(rates[2]));
	}

	@Test
	void databaseCollectionIndexAndAllCollectionStatistics() throws Exception {
		DocumentAttribute db = read(f -> connection.getStatsReader().readDatabaseStats("shop", f::complete, f::completeExceptionally));
		// Exactly the two collections seeded in start: orders and customers.
		assertEquals(2, ((Number) db.getChild("collections").getValue()).intValue());
		DocumentAttribute orders = read(f -> connection.getStatsReader().readCollectionStats("shop", "orders", f::complete, f::completeExceptionally));
		assertEquals("shop.orders", orders.getChild("ns").getValue());
		assertEquals(2, ((Number) orders.getChild("count").getValue()).intValue());
		List<DocumentAttribute> all = read(f -> connection.getStatsReader().readAllCollectionStats("shop", f::complete, f::completeExceptionally));
		// The per-collection statistics come back in namespace order here, so customers comes
		// before orders.
		assertEquals(List.of("shop.customers", "shop.orders"), all.stream().map(s -> s.getChild("ns").getValue()).toList());

		// The default index name built from field and direction is item_1, which is the name read
		// next.
		connection.getDatabase("shop").getCollection("orders").createIndex(new Document("item", 1));
		DocumentAttribute index = read(f -> connection.getStatsReader().readIndexProperties("shop", "orders", "item_1", f::complete, f::completeExceptionally));
		// The attribute tree is turned back into a Document so that its key can be compared with
		// the index specification.
		assertEquals(new Document("item", 1), JsonDocumentReader.toDocument(index).get("key"));
		assertTrue(index.hasChild("accesses"));
		// An index name that does not exist reaches the failure callback, so the future's get
		// wraps that failure in ExecutionException.
		CompletableFuture<DocumentAttribute> missing = new CompletableFuture<>();
		connection.getStatsReader().readIndexProperties("shop", "orders", "nope_1", missing::complete, missing::completeExceptionally);
		assertThrows(ExecutionException.class, () -> missing.get(10, TimeUnit.SECONDS));
	}
}
