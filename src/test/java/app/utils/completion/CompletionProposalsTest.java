package app.utils.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import app.utils.HelpEntry;
import app.utils.ServerProduct;
import t3.utils.connman.version.ServerVersion;
import t3.utils.connman.version.ServerVersion2;

/**
 * The completion catalog as the query and shell editors read it: scopes, prefixes, the types a
 * shell expression leads to, and entries left out for older or newer servers and shells.
 */
class CompletionProposalsTest {

	private static List<String> names(List<HelpEntry> entries) {
		return entries.stream().map(HelpEntry::getName).collect(Collectors.toList());
	}

	private final CompletionProposals any = new CompletionProposals(null, null, null);

	@Test
	void catalogHasItsScopes() {
		Set<String> scopes = CompletionProposals.scopes();
		assertTrue(scopes.containsAll(Set.of("root", "root.db", "collection", "query-cursor", "database",
				"operators", "hashtags", "bulk", "connection")), scopes.toString());
		assertFalse(CompletionProposals.entries("collection").isEmpty());
	}

	@Test
	void prefixSelectsEntriesOfTheScope() {
		List<String> found = names(any.propose("collection", "ins"));
		assertTrue(found.containsAll(List.of("insert", "insertOne", "insertMany")), found.toString());
		assertTrue(found.stream().allMatch(n -> n.toLowerCase().startsWith("ins")));
		assertEquals(names(any.propose("collection", "INS")).size(), found.size());
	}

	@Test
	void findQueryOperatorsAndHashtags() {
		List<String> ops = names(any.queryOperators("$g"));
		assertTrue(ops.containsAll(List.of("$gt", "$gte")), ops.toString());
		assertFalse(ops.contains("$group"), "an aggregation stage is not a find query operator");
		assertTrue(names(any.propose(CompletionProposals.OPERATORS, "$gr")).contains("$group"));
		assertTrue(names(any.proposeFor("{ created: #tod")).contains("#today"));
	}

	@Test
	void shellExpressionLeadsToTheTypesOfItsResult() {
		assertEquals(Set.of("root.db"), CompletionProposals.scopesAfter("db."));
		assertEquals(Set.of("collection"), CompletionProposals.scopesAfter("db.orders."));
		assertEquals(Set.of("query-cursor", "prettyable"),
				CompletionProposals.scopesAfter("db.orders.find({ \"a\" : \"x)\" })."));
		assertEquals(Set.of("query-cursor", "prettyable"),
				CompletionProposals.scopesAfter("db.orders.find({}).sort({ n: -1 }).limit(5)."));
		assertEquals(Set.of("command-cursor", "prettyable"),
				CompletionProposals.scopesAfter("db.orders.aggregate([{ $match: {} }])."));
		assertEquals(Set.of("bulk"), CompletionProposals.scopesAfter("db.orders.initializeOrderedBulkOp()."));
		assertTrue(CompletionProposals.scopesAfter("db.orders.nosuch().").isEmpty());

		List<String> cursor = names(any.proposeFor("db.orders.find().so"));
		assertTrue(cursor.contains("sort"), cursor.toString());
		List<String> collection = names(any.proposeFor("db.orders.countD"));
		assertEquals(List.of("countDocuments"), collection);
	}

	@Test
	void entriesFollowServerProductAndShellVersions() {
		// cloneCollection exists in the legacy shell only, and was removed in MongoDB 4.4
		CompletionProposals old = new CompletionProposals(ServerVersion.parse("4.2.0"), ServerProduct.MONGO, null);
		CompletionProposals newer = new CompletionProposals(ServerVersion.parse("5.0.0"), ServerProduct.MONGO, null);
		CompletionProposals mongosh = new CompletionProposals(ServerVersion.parse("4.2.0"), ServerProduct.MONGOSH,
				ServerVersion2.of(1, 0, 0));
		assertTrue(names(old.propose("root.db", "clone")).contains("cloneCollection"));
		assertFalse(names(newer.propose("root.db", "clone")).contains("cloneCollection"));
		assertFalse(names(mongosh.propose("root.db", "clone")).contains("cloneCollection"));

		// db.aggregate() needs MongoDB 3.6
		assertFalse(names(new CompletionProposals(ServerVersion.parse("3.4.0"), ServerProduct.MONGO, null)
				.propose("root.db", "aggregate")).contains("aggregate"));
		assertTrue(names(new CompletionProposals(ServerVersion.parse("3.6.0"), ServerProduct.MONGO, null)
				.propose("root.db", "aggregate")).contains("aggregate"));
	}

	@Test
	void helpTextAndLinkOfAnEntry() {
		HelpEntry sort = any.propose("query-cursor", "sort").get(0);
		List<String> text = CompletionProposals.helpText(sort);
		assertEquals("Specifies the order in which the query returns matching documents.", text.get(0));
		String link = CompletionProposals.helpLink(sort);
		assertNotNull(link);
		assertTrue(link.endsWith("cursor.sort/"), link);
	}
}
