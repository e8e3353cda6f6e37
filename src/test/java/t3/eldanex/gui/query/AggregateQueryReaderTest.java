/*
 * Reads aggregate queries out of shell script text into aggregation definitions, each with a
 * collection name, ordered stages and options, plus a list of errors. One group of tests exports a
 * definition with AggregationExporter.toScript and reads it back, so both sides must agree on the
 * script form. Others feed hand-written scripts: a block of excluded stages, a named stage, wrong
 * collation values, variables standing for the pipeline, collection or options, a bare pipeline
 * and broken or unrelated calls.
 */
package t3.eldanex.gui.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Reading aggregate queries back from shell scripts: the pasted form of the Aggregation Editor's
 * "Copy Aggregate Query", with excluded stages, options and a stage name.
 */
class AggregateQueryReaderTest {

	@Test
	void copiedQueryPastesBackTheSame() {
		// Multi-line stage text must come back exactly, newlines and indentation included.
		AggregationStage match = new AggregationStage("$match", "{\n    status: \"A\"\n}", true);
		match.setDisplayName("open ones");
		// The false flag excludes the stage, so the exporter writes it outside the pipeline, yet
		// it is read back in second place.
		AggregationStage limit = new AggregationStage("$limit", "5", false);
		AggregationStage sort = new AggregationStage("$sort", "{ qty: -1 }", true);
		List<AggregationStage> stages = List.of(match, limit, sort);
		// Numbers are 1-based pipeline positions; the reader uses them to put excluded stages back
		// where they were, so $limit numbered 2 lands between stages 1 and 3.
		for (int i = 0; i < stages.size(); i++) {
			stages.get(i).number = i + 1;
		}
		// A LinkedHashMap keeps the options in insertion order in the exported script.
		Map<String, Object> options = new java.util.LinkedHashMap<>();
		options.put("allowDiskUse", true);
		options.put("collation", Map.of("locale", "fr", "strength", 2));
		options.put("hint", "qty_1");

		// The quote in the collection name checks that it is escaped on export and unescaped on
		// reading.
		String script = AggregationExporter.toScript(new AggregationDefinition("or\"ders", stages, options));
		AggregateQueryReader reader = AggregateQueryReader.read(script);

		assertEquals(List.of(), reader.getErrors(), script);
		AggregationDefinition read = reader.getAggregations().get(0);
		assertEquals("or\"ders", read.getCollectionName());
		assertEquals(List.of("$match", "$limit", "$sort"), read.getStages().stream().map(AggregationStage::getOperatorName).toList());
		assertEquals(List.of(true, false, true), read.getStages().stream().map(AggregationStage::isEnabled).toList());
		assertEquals("open ones", read.getStages().get(0).getDisplayName());
		assertEquals(List.of("{\n    status: \"A\"\n}", "5", "{ qty: -1 }"),
				read.getStages().stream().map(AggregationStage::getStageText).toList());
		// Option values come back typed: a boolean, a string, and a nested map whose strength
		// equals the integer 2.
		assertEquals(Boolean.TRUE, read.getOptions().get("allowDiskUse"));
		assertEquals("qty_1", read.getOptions().get("hint"));
		assertEquals(Map.of("locale", "fr", "strength", 2), read.getOptions().get("collation"));
	}

	@Test
	void aCollationOfUnknownStrengthStillCopies() {
		AggregationStage match = new AggregationStage("$match", "{ qty: 1 }", true);
		match.number = 1;
		// Strength 9 lies outside the strengths a collation allows.
		String script = AggregationExporter.toScript(new AggregationDefinition("orders", List.of(match),
				Map.of("collation", Map.of("locale", "fr", "strength", 9))));

		AggregationDefinition read = AggregateQueryReader.read(script).getAggregations().get(0);
		// Only the stages are checked, so this shows that the wrong strength does not stop the
		// copy from being read.
		assertEquals(List.of("$match"), read.getStages().stream().map(AggregationStage::getOperatorName).toList());
	}

	@Test
	void readsStagesOptionsAndExcludedStages() {
		// Excluded stages sit in their own array with their stage numbers, and a "// _NAME:"
		// comment after an operator gives that stage its display name.
		String script = String.join("\n",
				"// Stages that have been excluded from the aggregation pipeline query",
				"__x_disabled_aggregation_stages = [",
				"    {",
				"        // Stage 2 - excluded",
				"        stage: 2,  source: {",
				"            $limit: 5",
				"        }",
				"    }",
				"]",
				"",
				"db.getCollection(\"orders\").aggregate(",
				"    [",
				"        // Stage 1",
				"        {",
				"            $match: // _NAME: open ones",
				"            {",
				"                status: \"A\", qty: { $gt: -2 }, name: /^pe/i",
				"            }",
				"        },",
				"        // Stage 3",
				"        { $sort: { qty: -1 } }",
				"    ],",
				"    // Options",
				"    {",
				"        allowDiskUse: true,",
				"        collation: { locale: \"fr_CA\", strength: 2, caseFirst: \"upper\" }",
				"    }",
				");");

		AggregateQueryReader reader = AggregateQueryReader.read(script);

		assertEquals(List.of(), reader.getErrors());
		AggregationDefinition definition = reader.getAggregations().get(0);
		assertEquals("orders", definition.getCollectionName());
		List<AggregationStage> stages = definition.getStages();
		assertEquals(List.of("$match", "$limit", "$sort"), stages.stream().map(AggregationStage::getOperatorName).toList());
		// The excluded $limit takes its place from "stage: 2", between the pipeline's stages 1 and
		// 3.
		assertEquals(List.of(true, false, true), stages.stream().map(AggregationStage::isEnabled).toList());
		assertEquals("open ones", stages.get(0).getDisplayName());
		// Indentation is kept relative to the opening brace: the brace sits at 12 spaces and the
		// fields at 16, so they come back indented by 4; the negative number and the regex are
		// kept as written.
		assertEquals("{\n    status: \"A\", qty: { $gt: -2 }, name: /^pe/i\n}", stages.get(0).getStageText());
		assertEquals(Boolean.TRUE, definition.getOptions().get("allowDiskUse"));
		assertEquals(Map.of("locale", "fr_CA", "strength", 2, "caseFirst", "upper"), definition.getOptions().get("collation"));
	}

	@Test
	void reportsWrongCollationAndUnreadableCalls() {
		AggregateQueryReader reader = AggregateQueryReader.read(
				"db.c.aggregate([{$match: {}}], {collation: {locale: \"xx\", caseFirst: \"sideways\"}})\n"
						+ "db.d.aggregate(\"not a pipeline\")");

		// Three errors and one aggregation in all; the last error belongs to collection d, whose
		// argument is a string rather than a pipeline.
		assertEquals(3, reader.getErrors().size());
		assertEquals(1, reader.getAggregations().size());
		assertEquals("d", reader.getErrors().get(2).getCollectionName());
	}

	@Test
	void anOptionsVariableReassignedWithItsOwnValueReadsThePreviousValue() {
		// The second assignment reads options on its right-hand side before replacing it, so the
		// collation is the earlier { locale: "fr" }.
		AggregateQueryReader reader = AggregateQueryReader.read("var options = { locale: \"fr\" };\n"
				+ "options = { collation: options };\ndb.c.aggregate([ { $match: {} } ], options)");

		assertEquals(List.of(), reader.getErrors());
		assertEquals(Map.of("locale", "fr"), reader.getAggregations().get(0).getOptions().get("collation"));
	}

	@Test
	void readsABarePipelineAndVariables() {
		AggregateQueryReader bare = AggregateQueryReader.read("stages = [ { $match: { a: 1 } }, { $project: { a: 1 } } ]");
		// A pipeline assigned to a variable, with no aggregate call, still gives a definition, but
		// with a null collection name.
		assertNull(bare.getAggregations().get(0).getCollectionName());
		assertEquals(2, bare.getAggregations().get(0).getStages().size());

		AggregateQueryReader viaVariable = AggregateQueryReader.read(
				"var pipeline = [ { $count: \"n\" } ];\nvar coll = db.getCollection(\"a\\\"b\");\ncoll.aggregate(pipeline)");
		assertEquals("a\"b", viaVariable.getAggregations().get(0).getCollectionName());
		assertEquals("$count", viaVariable.getAggregations().get(0).getStages().get(0).getOperatorName());

		AggregateQueryReader broken = AggregateQueryReader.read("db.c.aggregate([ { $match: ");
		// A script that ends mid-pipeline gives errors.
		assertFalse(broken.getErrors().isEmpty());
		// An aggregate sent through runCommand is not read as an aggregation.
		assertTrue(AggregateQueryReader.read("db.runCommand({aggregate: \"c\", pipeline: []})").getAggregations().isEmpty());
	}
}
