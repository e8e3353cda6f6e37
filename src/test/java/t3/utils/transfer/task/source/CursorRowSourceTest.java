/*
 * Reads collections through CursorRowSource on an in-process server seeded with ten documents in
 * shop.items. The read helper collects every row until hasNext is false and closes the source. The
 * tests check find options, an aggregation limit, and the collation and allowDiskUse that a
 * FindQueryNode sends. For the last check a second client with a command listener captures the raw
 * find command.
 */
package t3.utils.transfer.task.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionUtils;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.gui.model2.QueryOptions;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.source.FindQueryNode;
import t3.utils.query.builder.AggregateQuery;
import t3.utils.query.builder.FindQuery;
import t3.utils.query.builder.SearchQuery;

/**
 * The scan of a collection (what the schema scan and the exports read): a find or an aggregation of
 * the query model, run on an in-process server.
 */
class CursorRowSourceTest {

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		connection = MongoClientBuilder.getInstance().build(ConnectionUtils.fromUri("mongodb://127.0.0.1:" + port));
		List<Document> documents = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// n runs from 0 to 9, and tag is "even" for even n and "odd" for odd n.
			documents.add(new Document("_id", i).append("n", i).append("tag", i % 2 == 0 ? "even" : "odd"));
		}
		connection.getDatabase("shop").getCollection("items").insertMany(documents);
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdown();
	}

	private static List<DocumentAttribute> read(SearchQuery query) {
		List<DocumentAttribute> rows = new ArrayList<>();
		// try-with-resources closes the cursor even when next throws.
		try (RowSource source = new CursorRowSource(connection, query, true, true)) {
			while (source.hasNext()) {
				rows.add(source.next());
			}
		}
		return rows;
	}

	@Test
	void findAppliesFilterProjectionSortSkipAndLimit() throws Exception {
		List<DocumentAttribute> rows = read(FindQuery.create("shop", "items").filter("{ tag: 'even' }")
				.projection("{ n: 1 }").sort(new Document("n", -1)).skip(1).limit(2));

		// Even n are 0, 2, 4, 6, 8; sorted descending they are 8, 6, 4, 2, 0; skip 1 leaves 6, 4,
		// 2, 0; limit 2 leaves 6, 4.
		assertEquals(List.of(6, 4), rows.stream().map(r -> r.getChildValue("n")).toList());
		// The projection { n: 1 } keeps only n (and _id), so tag is absent.
		assertFalse(rows.get(0).hasChild("tag"));
	}

	@Test
	void aggregationEndsAtItsLimit() {
		List<DocumentAttribute> rows = read(AggregateQuery.create("shop", "items")
				.addStage("$match", new Document("tag", "odd")).addStage("$sort", new Document("n", 1)).limit(2));

		// Odd n are 1, 3, 5, 7, 9; sorted ascending and limited to two rows they give 1, 3.
		assertEquals(List.of(1, 3), rows.stream().map(r -> r.getChildValue("n")).toList());
	}

	@Test
	void aSavedFindQuerySendsItsCollationAndDiskUse() {
		List<BsonDocument> finds = new ArrayList<>();
		// Keeps only the find commands, so the assertions see the query without other traffic.
		CommandListener listener = new CommandListener() {
			@Override
			public void commandStarted(CommandStartedEvent event) {
				if (event.getCommandName().equals("find")) {
					finds.add(event.getCommand());
				}
			}
		};
		FindQueryNode node = new FindQueryNode(null, "shop", "items", "{tag: 'EVEN'}", null, "{n: 1}", 0, 0, true,
				"{locale: 'en', strength: 2, alternate: 'shifted'}");
		try (MongoClient client = MongoClients.create(MongoClientSettings.builder().addCommandListener(listener)
				.applyConnectionString(new ConnectionString("mongodb://127.0.0.1:" + server.getLocalAddress().getPort())).build())) {
			((CursorRowSource) node.createDataSource(connection, new QueryOptions())).query.open(client.getDatabase("shop"), 0, false).close();
		}

		// The collation given to the node must reach the server unchanged.
		assertEquals(BsonDocument.parse("{locale: 'en', strength: 2, alternate: 'shifted'}"), finds.get(0).getDocument("collation"));
		// The node was built with disk use on, so the find must carry allowDiskUse set to true.
		assertTrue(finds.get(0).getBoolean("allowDiskUse").getValue());
	}
}
