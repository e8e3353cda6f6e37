/*
 * Builds a QueryModel on a throwaway Shell with three change callbacks that record which part
 * changed. The test adds condition, projection and sort rows through the editors and compares the
 * generated mongo shell text. It then checks which FindQuery objects the builder can show as rows,
 * and loads one back with setQuery.
 */
package t3.eldanex.mongodb.query.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import t3.utils.query.find.FindQuery;

/**
 * The visual query builder: rows of conditions, projected fields and sort fields become the
 * query, projection and sort in mongo shell text, and a simple find query is shown as rows again.
 */
class QueryModelTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own shell, which is disposed
	 * after it.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void close() {
		shell.dispose();
	}

	@Test
	void rowsBecomeTheQueryAndAQueryBecomesRows() throws Exception {
		List<String> changes = new ArrayList<>();
		QueryModel builder = QueryModel.create(shell, e -> changes.add("filter"), e -> changes.add("projection"),
				e -> changes.add("sort"), null);
		// The field names offered to the editors; size.h is a dotted path.
		builder.setFields(List.of("item", "qty", "size.h"));
		assertEquals("{}", builder.getFilter());

		builder.getFilterEditor().addRow("qty", "$gt", "2");
		builder.getFilterEditor().addRow("item", "=", "pen");
		builder.getFilterEditor().addRow("size.h", "=", "ObjectId(\"5f1d7a1e2b3c4d5e6f708090\")");
		// The dotted field name is quoted, the plain string value is quoted, and the ObjectId(...)
		// value is written as given.
		assertEquals("{ qty: { $gt: 2 }, item: \"pen\", \"size.h\": ObjectId(\"5f1d7a1e2b3c4d5e6f708090\") }",
				builder.getFilter());
		builder.getProjectionEditor().addRow("item", "include", null);
		builder.getSortEditor().addRow("qty", "descending", null);
		assertEquals("{ item: 1 }", builder.getProjection());
		assertEquals("{ qty: -1 }", builder.getSort());
		assertTrue(changes.containsAll(List.of("filter", "projection", "sort")));

		// The same field twice needs $and.
		builder.getFilterEditor().addRow("qty", "$lt", "9");
		// A second condition on qty cannot share one key, so the conditions are wrapped in $and,
		// each as a single-field object.
		assertTrue(builder.getFilter().startsWith("{ $and: [ { qty: { $gt: 2 } }"), builder.getFilter());

		FindQuery query = FindQuery.forCollection("shop", "orders")
				.withFilterAndSort(new Document("item", "ink").append("qty", new Document("$gte", 3)), new Document("qty", 1))
				.limit(5);
		assertTrue(builder.matches(query, "shop", "orders"));
		assertFalse(builder.matches(query, "shop", "customers"));
		// A top-level $or cannot be shown as rows, so this query does not match.
		assertFalse(builder.matches(FindQuery.forCollection("shop", "orders")
				.withFilter(new Document("$or", List.of(new Document("a", 1)))), "shop", "orders"));
		builder.setQuery(query);
		assertEquals("{ item: \"ink\", qty: { $gte: 3 } }", builder.getFilter());
		assertEquals("{ qty: 1 }", builder.getSort());
		// The limit of the loaded query is carried over with its filter and sort.
		assertEquals(5, builder.getLimit());
	}
}
