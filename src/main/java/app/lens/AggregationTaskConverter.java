package app.lens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.lens.LensAggregation;

/**
 * Turns an aggregation into a task spec for the server. The aggregation needs a database, a
 * collection and a managed connection, no collation, and a pipeline whose only {@code $out} or
 * {@code $merge} stage is the last one; every stage must have an operator and a readable body.
 * An index hint is saved with a notice that it isn't applied.
 *
 * <p>{@link #findError} only validates the aggregation, while {@link #toTask} also builds the spec.
 */
public final class AggregationTaskConverter {

	static final String missingLocationMessage =
			"Choose a database and collection before saving the aggregation on Beacon.";

	static final String missingConnectionMessage =
			"Choose a connection before saving the aggregation on Beacon.";

	static final String emptyPipelineMessage =
			"There is nothing to run. Add a stage to the pipeline.";

	static final String emptyStageMessage =
			"The stage is empty. Fill it in or disable it.";

	static final String missingOperatorMessage =
			"The stage has no operator. Choose one or disable the stage.";

	static final String collationMessage =
			"Beacon can't apply a collation, so the results would differ. Remove the collation.";

	static final String missingWriteStageMessage =
			"Beacon discards the results of an aggregation that doesn't write them. " +
			"End the pipeline with an $out or $merge stage.";

	static final String writeStagePositionMessage =
			"$out and $merge can only be the last stage. Remove this one or move it to the end.";

	/** A notice rather than a refusal. */
	static final String indexHintMessage =
			"The index hint isn't applied by Beacon.";

	/** The stages that write the pipeline results to a collection. */
	private static final Set outputStages = Set.of("$out", "$merge");

	private final Function connectionResolver;

	/**
	 * @param connectionResolver resolves an access-manager connection id to its server connection.
	 */
	public AggregationTaskConverter
	(
		final Function connectionResolver
	)
	{
		this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
	}

	/** Uses the access-manager connection registry to resolve connection ids. */
	public AggregationTaskConverter() {
		this((Function<UUID, Optional>) ConnectionRegistry::findConnection);
	}

	/**
	 * Checks an aggregation for anything the server cannot run, without building the task.
	 *
	 * @param context the aggregation.
	 * @return the reason, or empty when {@link #toTask(LensAggregation)} can build the task.
	 */
	public Optional findError
	(
		final LensAggregation context
	)
	{
		try {
			// Runs the whole plan, stage parsing included, so it refuses exactly what toTask
			// refuses.
			planAggregation(context);
			return Optional.empty();
		}
		catch (final ExportException e) {
			return Optional.of(e.getMessage());
		}
	}

	/**
	 * Converts an aggregation into a task spec: database, collection, source connection and the
	 * stages. It does not run anything.
	 *
	 * @param context the aggregation - its database, collection, source connection and pipeline.
	 * @return {@link LensSuccess} with the spec and any ignored options, or {@link LensError}
	 *         with the refusal.
	 */
	public LensResult toTask(final LensAggregation context) {
		try {
			final ResolvedAggregation plan = planAggregation(context);
			return new LensSuccess(List.of(plan.toSpec(context)), plan.warnings());
		}
		catch (final ExportException e) {
			return new LensError(e.getMessage());
		}
	}

	private ResolvedAggregation planAggregation
	(
		final LensAggregation context
	)
		throws ExportException
	{
		// The checks run in this order: location, connection, collation, pipeline shape, then each
		// stage body. Only the first failure is reported.
		if (missingLocation(context)) {
			throw new ExportException(missingLocationMessage);
		}
		final SourceConnection connection = resolveConnection(context);
		if (context.hasCollation()) {
			throw new ExportException(collationMessage);
		}
		// The shape check runs before any body is parsed. A misplaced write stage is reported even
		// when an earlier stage body can't be read.
		validatePipeline(context.stages());
		// An index hint doesn't refuse the task; it only adds a notice.
		final List ignored =
				context.hasHint()
						? List.of(indexHintMessage)
						: List.of();
		return new ResolvedAggregation
		(
				connection,
				parseStages(context.stages()),
				ignored
		);
	}

	private static boolean missingLocation
	(
		final LensAggregation context
	)
	{
		return (context == null) || StringUtils.isAnyBlank(context.database(), context.collection());
	}

	private SourceConnection resolveConnection
	(
		final LensAggregation context
	)
		throws ExportException
	{
		if (context.connectionId() == null) {
			throw new ExportException(missingConnectionMessage);
		}
		return ((Optional<SourceConnection>) connectionResolver.apply(context.connectionId()))
				.filter(connection -> connection.connectionId() != null)
				.orElseThrow(() -> new ExportException(CompareTaskConverter.sourceUnmanagedMessage));
	}

	private static void validatePipeline
	(
		final List pipeline
	)
		throws ExportException
	{
		if (pipeline.isEmpty()) {
			throw new ExportException(emptyPipelineMessage);
		}
		// The last stage must be $out or $merge. For example, [$match, $out] passes here, while
		// [$out, $match] fails.
		if (!writesResults((PipelineStage) pipeline.get(pipeline.size() - 1))) {
			throw new ExportException(missingWriteStageMessage);
		}
		final Optional secondaryWriteStage =
				((List<PipelineStage>) pipeline).subList(0, pipeline.size() - 1).stream()
						.filter(AggregationTaskConverter::writesResults)
						.findFirst();
		if (secondaryWriteStage.isPresent()) {
			throw new ExportException
			(
					stagePrefix((PipelineStage) secondaryWriteStage.get()) + writeStagePositionMessage
			);
		}
	}

	private static boolean writesResults
	(
		final PipelineStage stage
	)
	{
		// A stage with a null operator never counts as a write stage.
		return (stage.operator() != null) && outputStages.contains(stage.operator());
	}

	private static String stagePrefix
	(
		final PipelineStage stage
	)
	{
		return "Stage " + stage.number() + ": ";
	}

	private static List parseStages
	(
		final List pipeline
	)
		throws ExportException
	{
		final List stages = new ArrayList<>();
		for (final PipelineStage stage : (List<PipelineStage>) pipeline) {
			stages.add(parseStage(stage));
		}
		return stages;
	}

	private static Document parseStage
	(
		final PipelineStage stage
	)
		throws ExportException
	{
		final String prefix = stagePrefix(stage);
		if (!hasOperator(stage)) {
			throw new ExportException(prefix + missingOperatorMessage);
		}
		try {
			return parseStageBody(stage, prefix);
		}
		catch (final t3.utils.conversion.ConversionException | RuntimeException e) {
			Logger.debug
			(
					"Stage {0} can't be parsed: {1}",
					stage.number(),
					e.getClass().getSimpleName()
			);
			throw new ExportException
			(
					prefix + "The %s can't be read. Fix it before saving on Beacon."
							.formatted("stage")
			);
		}
	}

	private static boolean hasOperator
	(
		final PipelineStage stage
	)
	{
		// The operator needs text after the "$". "$", "$ " and a null operator all fail.
		return StringUtils.startsWith(stage.operator(), "$")
				&& StringUtils.isNotBlank(stage.operator().substring(1));
	}

	private static Document parseStageBody
	(
		final PipelineStage stage,
		final String prefix
	)
		throws ExportException, t3.utils.conversion.ConversionException
	{
		// A body made only of comments counts as empty.
		if (isBlankSpec(stage.body())) {
			throw new ExportException(prefix + emptyStageMessage);
		}
		// The stage body is parsed as the value of a wrapping document.
		final String spec = "{spec:\n" + stage.body() + "\n}";
		final Pair result =
				new t3.utils.mongo.json.parse.ProjectionParser().parse(spec, false, false);
		final Document parsed =
				app.utils.hex.JsonDocumentReader.toDocument((t3.utils.document.DocumentNode) result.getSecond());
		final Object body = parsed.get("spec");
		// A body that parses to no value under "spec" is reported as an empty stage.
		if (body == null) {
			throw new ExportException(prefix + emptyStageMessage);
		}
		// The stage is rebuilt as a single-key document, operator to body, e.g. {"$match": {a:
		// 1}}.
		final Document stageDocument = new Document(stage.operator(), body);
		final Optional unsupported =
				SpecResolver.findNowCallWarning(spec, parsed, (Set) result.getFirst())
						.or(() -> FallbackResolver.findUnsupported(stageDocument, QueryTarget.PIPELINE));
		if (unsupported.isPresent()) {
			throw new ExportException(prefix + unsupported.get());
		}
		return stageDocument;
	}

	private static boolean isBlankSpec(final String spec) {
		// Comments are stripped before the blank check, so a body of comments only counts as
		// blank.
		return (spec == null) || StringUtils.isBlank(CommentStripper.stripComments(spec));
	}
}
