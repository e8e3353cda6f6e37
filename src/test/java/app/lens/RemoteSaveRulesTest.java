/*
 * Checks the converters and validators that turn local requests (aggregations, views, pipelines,
 * comparisons, imports, exports and collection copies) into tasks for the remote server. Each
 * returns either a LensError carrying one message or a LensSuccess holding tasks and notes, and
 * the tests assert which of the two comes back. A refusal comes back as an error. A rule that only
 * loses something (a sort, a hint, a delimiter, a policy) is accepted with a note. No server is
 * contacted: connections carry only an id, and whether a connection counts as managed is decided
 * by REGISTRY. Expected texts mostly come from the checked classes' own message constants.
 */
package app.lens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.PathOption;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.CompareSide;
import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.FilterMode;
import t3.lens.LensPipeline;
import t3.lens.LensRequest;
import t3.lens.LensStage;
import t3.lens.LensAggregation;
import org.bson.Document;

import t3.utils.export.CsvImportSource;
import t3.utils.export.DocsView;
import t3.utils.export.ExportJsonMode;
import t3.utils.export.output.OutputSettings;
import t3.utils.export.source.CollectionRef;
import t3.utils.export.source.FindQueryNode;
import t3.utils.export.target.CollectionTarget;
import t3.utils.export.units.CollectionTargetExportUnit;
import t3.utils.export.units.ExcelExportUnit;
import t3.utils.export.units.JsonExportUnit;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.FileImportSource;
import t3.utils.export.formatoptions.ArchiveOptions;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.model.BsonArchiveSource;
import t3.utils.export.model.CsvExportSource;
import t3.utils.export.model.ExportTarget;
import t3.utils.export.model.JsonExportSource;

/**
 * The rules a request must pass before it is saved on the remote server: the aggregation's write
 * stage and options, the view's query, projection and options, the compare settings, and the
 * import's file, target and archive options, the export's format, source and file, and the copy's
 * connection and _id policy.
 */
class RemoteSaveRulesTest {

	/**
	 * Random per run; the checks compare ids only for equality, so their values do not matter.
	 */
	private static final UUID MANAGED = UUID.randomUUID();
	private static final UUID UNMANAGED = UUID.randomUUID();
	/** Only MANAGED is an Access Manager connection. */
	private static final Function<UUID, Optional<SourceConnection>> REGISTRY = id -> MANAGED.equals(id)
			? Optional.of(new SourceConnection(id.toString(), id.toString()))
			: Optional.empty();

	/** A client that connects only when used, which these checks never do. */
	private static final MongoClient CLIENT = MongoClients.create("mongodb://localhost:1");

	/**
	 * Only the id is set, and that is what the REGISTRY lookup is keyed on.
	 */
	private static MongoServerConnection connection(UUID id) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setId(id);
		return new MongoServerConnection(settings, CLIENT, null);
	}

	/**
	 * Every aggregation runs on MANAGED shop.orders; the raw Function cast lets REGISTRY through
	 * whatever type arguments the constructor declares.
	 */
	private static LensResult aggregation(boolean collation, boolean hint, PipelineStage... stages) {
		return new AggregationTaskConverter((Function) REGISTRY).toTask(new LensAggregation(connection(MANAGED), "shop",
				"orders", List.of(stages), false, collation, hint));
	}

	/**
	 * Fails the test when the result is a success; otherwise returns the refusal's message.
	 */
	private static String error(LensResult result) {
		return assertInstanceOf(LensError.class, result).message();
	}

	@Test
	void anAggregationMustEndWithItsOnlyWriteStage() {
		// $out is followed by $match, so the write stage does not close the pipeline.
		assertEquals(AggregationTaskConverter.missingWriteStageMessage, error(aggregation(false, false,
				new PipelineStage(1, "$out", "'copy'"), new PipelineStage(2, "$match", "{a: 1}"))));
		// Two write stages, $out and $merge: the refusal is prefixed with the stage of the first
		// one, "Stage 1: ".
		assertEquals("Stage 1: " + AggregationTaskConverter.writeStagePositionMessage, error(aggregation(false, false,
				new PipelineStage(1, "$out", "'copy'"), new PipelineStage(3, "$merge", "{into: 'other'}"))));

		// A hint does not block saving; it is reported as the single note checked below.
		LensSuccess merged = assertInstanceOf(LensSuccess.class, aggregation(false, true,
				new PipelineStage(1, "$match", "{a: 1}"), new PipelineStage(2, "$merge", "{into: {db: 'x', coll: 'other'}}")));
		AggregationTask task = (AggregationTask) merged.tasks().get(0);
		// The target collection is taken from the coll field of $merge's nested into document.
		assertEquals("other", task.outCollection());
		assertEquals(List.of(AggregationTaskConverter.indexHintMessage), merged.notes());
	}

	@Test
	void anAggregationWithACollationOrAValueComputedNowIsRefused() {
		// A collation is refused even though the pipeline itself ($out alone) is valid.
		assertEquals(AggregationTaskConverter.collationMessage,
				error(aggregation(true, false, new PipelineStage(1, "$out", "'copy'"))));
		String now = error(aggregation(false, false, new PipelineStage(1, "$match", "{at: {$lt: new Date()}}"),
				new PipelineStage(2, "$out", "'copy'")));
		// The error names the stage (1) and the Date() call found in it.
		assertTrue(now.startsWith("Stage 1: ") && now.contains("Date()"), now);
	}

	private static LensResult view(String query, String projection, String sort, int skip, String name) {
		return new ViewCreationValidator((Function) REGISTRY).build(new LensRequest(connection(MANAGED), "shop", "orders",
				query, projection, sort, skip, 0, false, false), name);
	}

	@Test
	void aViewKeepsToTheRulesOfMongoDbViews() {
		// $where is found although it is nested inside $or, so the check looks below the top-level
		// operators.
		assertEquals(ViewRuleChecker.queryWarningFormat.formatted("$where"),
				error(view("{$or: [{a: 1}, {$where: 'this.a > 1'}]}", null, null, 0, "v")));
		// A positional projection ('tags.$') is refused.
		assertEquals(ViewRuleChecker.projectionWarning, error(view("{a: 1}", "{'tags.$': 1}", null, 0, "v")));
		// A skip of 5 is refused.
		assertEquals(ViewCreationValidator.skipMessage, error(view("{a: 1}", null, null, 5, "v")));
		// The view name "system.v" is refused because of its system prefix.
		assertEquals(ViewNameValidator.SYSTEM_PREFIX_NOT_ALLOWED, error(view("{a: 1}", null, null, 0, "system.v")));

		// A sort is accepted but noted.
		LensSuccess sorted = assertInstanceOf(LensSuccess.class, view("{a: 1}", "{a: 1}", "{a: -1}", 0, "v"));
		assertEquals(List.of(ViewCreationValidator.sortMessage), sorted.notes());
		ViewDefinition definition = (ViewDefinition) sorted.tasks().get(0);
		assertEquals("v", definition.viewName());
		// The view records its connection as the UUID's string form.
		assertEquals(MANAGED.toString(), definition.connectionId());
	}

	@Test
	void aPipelineSavedAsAViewHoldsAMatchAndAProjection() {
		LensPipeline pipeline = LensPipeline.fromStages(List.of(new LensStage("$match", "{a: 1}"),
				new LensStage("$project", "{a: 1}")));
		assertTrue(pipeline.getError().isEmpty());
		// The pipeline's query is the body of its $match stage.
		assertEquals("{a: 1}", pipeline.query());
		// $project before $match is refused, so the order of the two stages matters.
		assertTrue(LensPipeline.fromStages(List.of(new LensStage("$project", "{a: 1}"), new LensStage("$match", "{}")))
				.getError().isPresent());
		// A stage other than $match and $project, here $group, makes the pipeline an error.
		assertTrue(LensPipeline.fromStages(List.of(new LensStage("$group", "{_id: 1}"))).getError().isPresent());
	}

	/**
	 * Source is always MANAGED shop.orders; the target's connection, the filter mode and the
	 * fields to ignore vary per case.
	 */
	private static CompareRowBase row(UUID target, FilterMode mode, ComparisonOptions ignored) {
		return new CompareRowBase(new CompareSide(MANAGED, "shop", "orders"), new CompareSide(target, "shop", "orders_copy"),
				true, new ComparisonOptions(), mode, new ComparisonOptions(), ignored);
	}

	@Test
	void aComparisonNeedsManagedConnectionsAndTopLevelFields() {
		CompareTaskConverter converter = new CompareTaskConverter((Function) REGISTRY);
		CompareRowBase all = row(MANAGED, FilterMode.ALL_FIELDS, new ComparisonOptions());
		// This filter on the source is not carried into the task, which produces the
		// QUERY_NOT_APPLIED note below.
		all.getSource().setFilter(Document.parse("{a: 1}"));
		LensSuccess success = assertInstanceOf(LensSuccess.class,
				converter.convert(List.of(CompareRequest.of(all)), "Nightly"));
		ComparisonTask task = (ComparisonTask) success.tasks().get(0);
		// With no match fields given, the task matches documents on _id.
		assertEquals(List.of("_id"), task.options().matchFields());
		// The description is built from the task name passed to convert, here "Nightly".
		assertEquals("From Quarry Desk task 'Nightly'.", task.description());
		assertEquals(List.of(CompareOptionWarnings.QUERY_NOT_APPLIED), success.notes());

		// A target on an unmanaged connection is refused; a null task name is accepted on this
		// path.
		assertEquals(CompareTaskConverter.targetUnmanagedMessage, error(converter.convert(
				List.of(CompareRequest.of(row(UNMANAGED, FilterMode.ALL_FIELDS, new ComparisonOptions()))), null)));
		// IGNORE_FIELDS with the nested path "size.h" is refused, and the message names that
		// field.
		assertEquals(CompareTaskConverter.nestedFieldMessage.formatted("size.h"), error(converter.convert(
				List.of(CompareRequest.of(row(MANAGED, FilterMode.IGNORE_FIELDS, ComparisonOptions.of("size.h")))), null)));
	}

	@Test
	void anImportNeedsAFileAManagedTargetAndForAnArchiveOneCollection() {
		// This builder takes REGISTRY with its declared type, without the raw cast the other
		// converters get.
		ImportTaskBuilder builder = new ImportTaskBuilder(REGISTRY);
		CsvOptions semicolons = new CsvOptions();
		semicolons.delimiter = ';';
		// The collection name " " is blank, and DROP_EXISTING_COLLECTION becomes the task's drop
		// flag.
		ExportTarget dropFirst = new ExportTarget(MANAGED, "shop", " ", ExportIdPolicy.DROP_EXISTING_COLLECTION, null);
		LensSuccess csv = assertInstanceOf(LensSuccess.class, builder.buildImportResult(List.of(new CsvExportSource(
				new CsvImportSource(Path.of("data", "users.csv"), semicolons), semicolons, dropFirst)), null));
		ImportTask task = (ImportTask) csv.tasks().get(0);
		// A blank collection name falls back to the file name without its extension: users.csv
		// gives "users".
		assertEquals("users", task.collection(), "a blank collection takes the file's name");
		assertTrue(task.dropCollection());
		// The relative path data/users.csv is stored as an absolute path.
		assertEquals(Path.of("data", "users.csv").toAbsolutePath().toString(), task.source());
		// The semicolon delimiter is accepted with a note rather than refused.
		assertTrue(csv.notes().stream().anyMatch(note -> note.startsWith("The delimiter isn't applied")), csv.notes().toString());

		ExportTarget overwrite = new ExportTarget(UNMANAGED, "shop", "users", ExportIdPolicy.OVERWRITE_EXISTING, null);
		// The unmanaged target is refused.
		assertEquals(ImportTaskBuilder.unmanagedConnectionError, error(builder.buildImportResult(
				List.of(new JsonExportSource(new FileImportSource("users.json"), overwrite)), null)));
		// A null file is refused even though the target is managed.
		assertEquals(ImportTaskBuilder.missingFileError, error(builder.buildImportResult(
				List.of(new JsonExportSource(null, dropFirst)), null)));

		// Two --collection options in one archive are refused: an archive import must name exactly
		// one collection.
		ArchiveOptions twoCollections = new ArchiveOptions(List.of(new PathOption("--archive", "dump.archive"),
				new PathOption("--db", "shop"), new PathOption("--collection", "a"), new PathOption("--collection", "b")));
		assertEquals(ImportTaskBuilder.singleCollectionError, error(builder.buildImportResult(List.of(new BsonArchiveSource(
				new FileImportSource("dump.archive"), twoCollections, dropFirst)), null)));
	}

	/**
	 * Every JSON unit uses the JSON_MONGOEXPORT_STRICT mode; only the query and the output path
	 * vary.
	 */
	private static JsonExportUnit jsonUnit(FindQueryNode query, String file) {
		return new JsonExportUnit(query, new OutputSettings(DocsView.fromPath(file)), true, null, false,
				ExportJsonMode.JSON_MONGOEXPORT_STRICT, true);
	}

	@Test
	void anExportIsAJsonOrCsvFileOfOneCollectionOrFindQuery() {
		ExportTaskValidator validator = new ExportTaskValidator((Function) REGISTRY);
		// A filter, a descending sort and no skip: valid, but the sort earns a note.
		FindQueryNode sorted = new FindQueryNode(MANAGED, "shop", "orders", "{qty: {$gt: 2}}", null, "{qty: -1}", 0, 0,
				false, null);
		LensSuccess success = assertInstanceOf(LensSuccess.class,
				validator.prepare(List.of(jsonUnit(sorted, "/out/big.json")), "Nightly"));
		ExportTask task = (ExportTask) success.tasks().get(0);
		// "/out/big.json" keeps only its file name, "big.json".
		assertEquals("big.json", task.destination(), "only the file name is kept");
		// JSON_MONGOEXPORT_STRICT is saved as the format "canonical".
		assertEquals("canonical", task.jsonFormat());
		assertEquals(Document.parse("{qty: {$gt: 2}}"), Document.parse(task.filter()));
		assertTrue(success.notes().contains(ExportKind.EXPORT.sortWarning()), success.notes().toString());

		FindQueryNode skipped = new FindQueryNode(MANAGED, "shop", "orders", "{}", null, null, 5, 0, false, null);
		// A skip of 5 is refused with the export kind's skip reason.
		assertEquals(ExportKind.EXPORT.skipReason(), error(validator.prepare(List.of(jsonUnit(skipped, "/out/a.json")), null)));
		// A placeholder such as ${date} in the file name is refused.
		assertEquals(ExportTaskValidator.PLACEHOLDER_IN_NAME,
				error(validator.prepare(List.of(jsonUnit(sorted, "/out/big-${date}.json")), null)));
		ExcelExportUnit excel = new ExcelExportUnit(new CollectionRef(MANAGED, "shop", "orders"),
				new OutputSettings(DocsView.fromPath("/out/orders.xlsx")), true, null, false);
		// Units are numbered from 1 in list order; the JSON unit passes, so the refusal names the
		// Excel unit, #2, in a literal message.
		assertEquals("Export unit #2: Excel exports can't be saved on 3T Lens. Use a JSON or CSV export.",
				error(validator.prepare(List.of(jsonUnit(sorted, "/out/big.json"), excel), null)));
	}

	private static CollectionTargetExportUnit copyUnit(UUID targetConnection, ExportIdPolicy policy) {
		// The projection drops _id, which the copy task records as excludesId.
		FindQueryNode query = new FindQueryNode(MANAGED, "shop", "orders", "{qty: {$gt: 2}}", "{_id: 0, item: 1}", null,
				0, 0, false, null);
		// The copy goes to shop.archive on the given connection, with the given _id policy.
		return new CollectionTargetExportUnit(query, null, false, null, false,
				new t3.utils.export.target.ExportTarget(new CollectionTarget(targetConnection, "shop", "archive")), policy);
	}

	@Test
	void aCopyStaysOnItsConnectionAndNeitherEmptiesTheTargetNorRenumbersTheDocuments() {
		ExportTaskConverter converter = new ExportTaskConverter((Function) REGISTRY);
		// The SKIP policy is accepted but noted as not applied.
		LensSuccess success = assertInstanceOf(LensSuccess.class,
				converter.convert(List.of(copyUnit(MANAGED, ExportIdPolicy.SKIP)), "Nightly"));
		CopyTask task = (CopyTask) success.tasks().get(0);
		assertEquals("archive", task.targetCollection());
		// On failure, the message shows the projection the task holds.
		assertTrue(task.excludesId(), task.projection());
		assertTrue(success.notes().get(0).startsWith("'" + ExportIdPolicy.SKIP.toLongDescription() + "' isn't applied"),
				success.notes().toString());
		// The summary warns that running the task again adds the same documents again.
		assertTrue(new CopyTaskSummary().summarize(success).orElseThrow().contains("each run adds them again"));

		// A policy that clears the target collection first is refused.
		assertEquals(ExportTaskConverter.dropNotAllowedMessage,
				error(converter.convert(List.of(copyUnit(MANAGED, ExportIdPolicy.CLEAR_EXISTING_COLLECTION)), null)));
		// A policy that inserts the documents with new ids is refused.
		assertEquals(ExportTaskConverter.idKeptMessage,
				error(converter.convert(List.of(copyUnit(MANAGED, ExportIdPolicy.ALWAYS_INSERT_WITH_NEW_ID)), null)));
		// A copy to another connection, here an unmanaged one, is refused.
		assertEquals(ExportTaskConverter.crossConnectionMessage,
				error(converter.convert(List.of(copyUnit(UNMANAGED, ExportIdPolicy.ABORT)), null)));
	}
}
