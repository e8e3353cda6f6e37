/*
 * Runs SearchIndexService's list, create, drop and test-query calls against an in-memory MongoDB
 * server that has no search support. It checks that each call comes back on the left side of an
 * Either, and it waits up to twenty seconds on each asynchronous call. Listing, create and drop
 * are expected to give a NotSupportedError that wraps the driver's MongoCommandException. Along
 * the way it checks the definition built from a VectorIndexSpec and the $vectorSearch stage of a
 * query. Last, it reads an index document into a VectorSearchIndexEntry without going to the
 * server.
 */
package t3.searchindex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoNamespace;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.vectorsearch.AutoEmbedField;
import app.vectorsearch.IndexSpec;
import app.vectorsearch.SearchQuery;
import app.vectorsearch.VectorIndexDefinitionBuilder;
import app.vectorsearch.VectorIndexSpec;
import app.vectorsearch.VectorSearchIndexEntry;
import app.vectorsearch.VectorSearchQuery;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.common.oidc.Either;
import t3.utils.connman.model.ServerEntry;

/**
 * Search and vector-search indexes against the in-process stand-in, which has no search: the
 * program's calls reach the driver and the server, and the server's refusal comes back as
 * "not supported" (what the search index tab shows instead of the list). The index document the
 * program sends and the pipeline of a test query are checked on the way.
 */
class SearchIndexServiceTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void connect() throws Exception {
		// Set first, so anything that reads user.home during the test sees the temporary folder.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("search");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		// One document, so that the collection exists on the server.
		connection.getDatabase("films").getCollection("movies").insertOne(new Document("title", "Alien").append("plot", "space ship"));
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void searchCallsReachTheServerAndComeBackAsNotSupported() throws Exception {
		SearchIndexService service = new SearchIndexService();
		MongoNamespace movies = new MongoNamespace("films", "movies");

		// Listing returns its result directly, while create, drop and test return futures.
		Either<CommandFailure, List<VectorSearchIndexEntry>> listed = service.listSearchIndexes(connection, "films", "movies");
		assertTrue(listed.isLeft());
		NotSupportedError notSupported = assertInstanceOf(NotSupportedError.class, listed.getLeft());
		// The wrapped cause is the driver's command exception that carries the server's refusal.
		assertInstanceOf(MongoCommandException.class, notSupported.getUnwrappedError());
		assertFalse(notSupported.getDescription().isBlank());

		VectorIndexSpec spec = new VectorIndexSpec(" plots ", List.of(new AutoEmbedField("plot", "voyage-3-large", 1024, null, null)),
				List.of("year"));
		Document definition = new VectorIndexDefinitionBuilder().buildDefinition(spec);
		// With one embedded path and one filter path, the field types come out as autoEmbed first,
		// then filter.
		assertEquals(List.of("autoEmbed", "filter"),
				definition.getList("fields", Document.class).stream().map(field -> field.getString("type")).toList());
		Either<CommandFailure, List<VectorSearchIndexEntry>> created = service
				.createSearchIndexAsync(connection, movies, IndexSpec.create(spec.getName(), definition)).get(20, TimeUnit.SECONDS);
		assertInstanceOf(NotSupportedError.class, created.getLeft());

		assertInstanceOf(NotSupportedError.class,
				service.dropSearchIndexAsync(connection, movies, "plots").get(20, TimeUnit.SECONDS).getLeft());

		// The query text has spaces around it, and the stage below is expected to hold it trimmed,
		// under text inside query.
		SearchQuery query = SearchQuery.of(new VectorSearchQuery("plots", "plot", "  space ship ")).withMaxTimeMs(5000);
		// The first pipeline stage holds the $vectorSearch options.
		Document stage = query.getPipeline().get(0).get("$vectorSearch", Document.class);
		assertEquals("plots", stage.getString("index"));
		assertEquals(new Document("text", "space ship"), stage.get("query"));
		// For the test query only the wrapped exception type is checked, not the kind of
		// CommandFailure.
		Either<CommandFailure, List<Document>> found = service.testSearchIndexAsync(connection, movies, query).get(20, TimeUnit.SECONDS);
		assertTrue(found.isLeft());
		assertInstanceOf(MongoCommandException.class, found.getLeft().getUnwrappedError());

		// An index document as a search deployment lists it reads into the tab's entry.
		VectorSearchIndexEntry entry = VectorSearchIndexEntry.fromDocument(new Document("id", "1").append("name", "plots")
				.append("type", "vectorSearch").append("status", "READY").append("queryable", true)
				.append("latestDefinition", definition));
		// fromDocument takes the name and queryable flag from the top level, and the auto-embed
		// paths from latestDefinition; here that is the definition built above, with its one plot
		// path.
		assertEquals("plots", entry.getName());
		assertTrue(entry.isQueryable());
		assertEquals(List.of("plot"), entry.getAutoEmbedPaths());
	}
}
