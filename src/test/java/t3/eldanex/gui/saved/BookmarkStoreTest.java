/*
 * Tests the static BookmarkStore, which keeps saved queries in one file under the settings folder.
 * Each test points user.home at its own temp folder, because the @TempDir field is per test. The
 * first test saves a folder with an aggregation inside it, a find query and a script. It then
 * reads them back by parent and by id, saves again with and without replace, and deletes the
 * folder. The second test cuts the stored file short and checks that a later save refuses and
 * leaves the file as it was.
 */
package t3.eldanex.gui.saved;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.AppPaths;
import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.querybuilder.ScriptBookmark;
import t3.utils.query.QueryDefinition;

/**
 * Saved queries: a folder with an aggregation in it, a find query and an IntelliShell script are
 * stored in the settings folder and read back with their kind and fields; an item is not stored
 * twice unless replaced, and deleting a folder deletes what is in it.
 */
class BookmarkStoreTest {

	@TempDir
	Path home;

	@Test
	void savedQueriesAreStoredAndReadBack() {
		// Set on every test, since each test gets a new temp folder.
		System.setProperty("user.home", home.toString());
		BookmarkFolder folder = new BookmarkFolder("Reports", Instant.now());
		assertTrue(BookmarkStore.save(folder, false));
		AggregationItem aggregation = new AggregationItem("Big orders",
				"db.getCollection(\"orders\").aggregate([ { $match: { qty: { $gt: 2 } } } ], { })");
		// The aggregation is linked to the folder by the folder's id; getChildren selects by this
		// parent id.
		aggregation.setParentId(folder.getId());
		aggregation.setSchema(new Document("database", "shop").append("collection", "orders"));
		assertTrue(BookmarkStore.save(aggregation, false));
		QueryDefinition query = new QueryDefinition("{ item: \"pen\" }");
		query.setName("Pens");
		query.setSort("{ qty: -1 }");
		query.setLimit(10);
		assertTrue(BookmarkStore.save(query, false));
		assertTrue(BookmarkStore.save(new ScriptBookmark("Count", "db.orders.countDocuments()"), false));

		// Folder, aggregation, query and script make four items.
		assertEquals(4, BookmarkStore.getAll().size());
		List<QueryContext> inFolder = BookmarkStore.getChildren(folder.getId());
		assertEquals(1, inFolder.size());
		AggregationItem read = (AggregationItem) inFolder.get(0);
		assertEquals(aggregation.getText(), read.getText());
		assertEquals("orders", read.getSchema().getString("collection"));
		QueryDefinition readQuery = (QueryDefinition) BookmarkStore.find(query.getId()).orElseThrow();
		assertEquals("{ item: \"pen\" }", readQuery.getFilter());
		assertEquals("{ qty: -1 }", readQuery.getSort());
		assertEquals(10, readQuery.getLimit());

		// Stored once: a second save of the same item needs replace.
		assertFalse(BookmarkStore.save(query, false));
		query.setText("{ item: \"ink\" }");
		assertTrue(BookmarkStore.save(query, true));
		assertEquals("{ item: \"ink\" }", BookmarkStore.find(query.getId()).orElseThrow().getText());

		assertTrue(BookmarkStore.delete(folder));
		// Deleting the folder removes it and the aggregation inside it, so four items become two.
		assertEquals(2, BookmarkStore.getAll().size());
		assertTrue(BookmarkStore.find(aggregation.getId()).isEmpty());
	}

	@Test
	void aSaveLeavesAFileItCannotReadAsItWas() throws Exception {
		System.setProperty("user.home", home.toString());
		assertTrue(BookmarkStore.save(new ScriptBookmark("Count", "db.orders.countDocuments()"), false));
		Path file = AppPaths.resolve(BookmarkStore.FILE_NAME);
		String saved = Files.readString(file);
		// Half of the saved text cannot be read back as a whole store, which is the case under
		// test.
		String cutShort = saved.substring(0, saved.length() / 2);
		Files.writeString(file, cutShort);

		assertFalse(BookmarkStore.save(new ScriptBookmark("Other", "db.orders.find()"), false));
		// The failed save must not write anything, so the file still holds exactly the cut-short
		// text.
		assertEquals(cutShort, Files.readString(file));
	}
}
