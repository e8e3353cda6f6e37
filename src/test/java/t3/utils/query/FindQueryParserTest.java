/*
 * Checks that FindQueryParser.parse turns shell-style find text into a FindQuery carrying the
 * collection, filter, projection, sort, skip and limit. It returns null when there is no complete
 * find call.
 */
package t3.utils.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import t3.utils.query.find.FindQuery;

class FindQueryParserTest {

	@Test
	void readsFindWithChainedMethods() throws Exception {
		// The input opens with a // comment line, spreads the chain over two lines and wraps the
		// limit in NumberInt(5), so the parser must skip the comment and read the wrapped number
		// as 5.
		FindQuery query = FindQueryParser.parse(
				"// generated\ndb.getCollection(\"orders\").find({ status: \"A\", qty: { $gt: 5 } }, { total: 1 })\n"
						+ "   .sort({ total: -1 }).skip(10).limit(NumberInt(5))");

		assertEquals("orders", query.getCollection());
		assertEquals(new Document("status", "A").append("qty", new Document("$gt", 5)), query.getFilter());
		assertEquals(new Document("total", 1), query.getProjection());
		assertEquals(new Document("total", -1), query.getSort());
		assertEquals(10, query.getSkip());
		assertEquals(5, query.getLimit());
	}

	@Test
	void aFindWithoutArgumentsSelectsAll() throws Exception {
		FindQuery query = FindQueryParser.parse("db.users.find()");

		assertEquals("users", query.getCollection());
		// find() with no arguments gives an empty filter, not null.
		assertEquals(new Document(), query.getFilter());
		assertFalse(query.hasProjection());
		assertFalse(query.hasSort());
	}

	@Test
	void noFindCallGivesNull() throws Exception {
		assertNull(FindQueryParser.parse("db.users.aggregate([{ $match: {} }])"));
		// An unclosed brace also yields null rather than an exception.
		assertNull(FindQueryParser.parse("db.users.find({"));
	}
}
