package app.lens;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import t3.utils.export.ExportIdPolicy;
import t3.utils.export.source.AggregationQueryNode;
import t3.utils.export.source.CollectionExportSource;
import t3.utils.export.source.CollectionRef;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.FindQueryNode;
import t3.utils.export.target.CollectionTarget;
import t3.utils.export.target.ExportTarget;
import t3.utils.export.target.SelectionTarget;
import t3.utils.export.units.BaseExportUnit;
import t3.utils.export.units.CollectionTargetExportUnit;

/**
 * Turns export units into collection copy tasks for the server. Each unit must copy a collection or
 * the documents of a find query to another collection on the same connection, without data masking
 * and not incrementally. The first unit that can't be saved fails the whole group, with a message
 * that can be shown to the user as is.
 */
public final class ExportTaskConverter {

	static final String separateExportsMessage =
			"File exports and copies to collections are saved on Beacon separately. Put them in separate export tasks.";

	static final String multiCollectionMessage =
			"Beacon copies one collection per task. Copy a single collection to save it on Beacon.";

	static final String aggregationCopyMessage =
			"Aggregation results can't be copied by Beacon. Copy a collection.";

	static final String unsupportedSourceMessage =
			"Beacon can only copy a collection or the documents of a find query. Choose one of those as the source.";

	static final String missingSourceLocationMessage =
			"Choose a source database and collection before saving the copy on Beacon.";

	static final String missingSourceConnectionMessage =
			"Choose a source connection before saving the copy on Beacon.";

	static final String maskingMessage =
			"Data masking can't be applied by Beacon, so this copy can't be saved there.";

	static final String incrementalMessage =
			"Incremental copies can't be saved on Beacon, because the Beacon task copies all documents on every run.";

	static final String missingTargetMessage =
			"Choose a target database and collection before saving the copy on Beacon.";

	static final String crossConnectionMessage =
			"Beacon copies within one connection. Choose a target collection on the source connection.";

	static final String sameCollectionMessage =
			"The target is the source collection. Choose another target collection.";

	static final String dropNotAllowedMessage =
			"Beacon can't drop or clear the target collection before copying. Choose 'Abort if _id already exists'.";

	static final String idKeptMessage =
			"Beacon keeps the _id of the copied documents. Choose 'Abort if _id already exists'.";

	private final Function connectionResolver;

	/**
	 * @param connectionResolver resolves an access-manager connection id to its server connection.
	 */
	public ExportTaskConverter
	(
		final Function connectionResolver
	)
	{
		this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
	}

	/** Uses the access-manager connection registry to resolve connection ids. */
	public ExportTaskConverter() {
		this((Function<UUID, Optional>) ConnectionRegistry::findConnection);
	}

	/**
	 * Checks export units for anything that can't be saved, without building the tasks.
	 *
	 * @param units the export units, in run order.
	 * @return the reason, or empty when every unit converts.
	 */
	public Optional errorOf(final List units) {
		// Runs the full conversion and keeps only the reason. startedBy doesn't affect validity,
		// which is why it is null here.
		final LensResult result = convert(units, null);
		return (result instanceof LensError e)
				? Optional.of(e.message())
				: Optional.empty();
	}

	/**
	 * Converts the export units into copy task specs and the warnings about the options the server
	 * doesn't apply. The whole group fails on the first unit that cannot be saved.
	 *
	 * @param units     the export units, in run order.
	 * @param startedBy the name of the task the units come from, passed on to each spec.
	 * @return {@link LensSuccess} with the specs and warnings, or {@link LensError} with the reason
	 *         the units can't be saved.
	 */
	public LensResult convert(final List units, final String startedBy) {
		if (units == null || units.isEmpty()) {
			return new LensError("There is nothing to export.");
		}
		final List converted = new ArrayList<>();
		// Two units can give the same notice, such as the same _id policy notice. The set keeps
		// one copy, in the order first seen.
		final Set warnings = new LinkedHashSet<>();
		try {
			// Every unit's type is checked before any unit is converted. A file export anywhere in
			// the group is reported ahead of other units' errors.
			rejectFileExports(units);
			for (int i = 0; i < units.size(); i++) {
				// The first unit that fails ends the loop, and the specs built so far are dropped.
				final ExportUnitPlan unitPlan = convertUnit(units, i);
				converted.add(unitPlan.toSpec(startedBy));
				warnings.addAll(unitPlan.warnings());
			}
		}
		catch (final ExportException e) {
			return new LensError(e.getMessage());
		}
		return new LensSuccess(converted, List.copyOf(warnings));
	}

	/**
	 * Checks the whole selection for units that aren't collection copies before anything is
	 * converted.
	 */
	private static void rejectFileExports
	(
		final List units
	)
		throws ExportException
	{
		for (int i = 0; i < units.size(); i++) {
			if (!(units.get(i) instanceof CollectionTargetExportUnit)) {
				throw unitError(units, i, separateExportsMessage);
			}
		}
	}

	private ExportUnitPlan convertUnit
	(
		final List units,
		final int index
	)
		throws ExportException
	{
		try {
			return convertExport((BaseExportUnit) units.get(index));
		}
		catch (final ExportException e) {
			throw unitError(units, index, e.getMessage());
		}
	}

	private static ExportException unitError
	(
		final List units,
		final int index,
		final String message
	)
	{
		// With one unit the message is shown as is. With several, the third unit's error reads
		// "Export unit #3: …".
		final String prefixed =
				(units.size() == 1)
						? message
						: "Export unit #" + (index + 1) + ": " + message;
		return new ExportException(prefixed);
	}

	private ExportUnitPlan convertExport
	(
		final BaseExportUnit unit
	)
		throws ExportException
	{
		if (unit instanceof CollectionTargetExportUnit copy) {
			// These checks run in order: source location, masking, incremental, connection,
			// target, same connection, same collection. Only the first failure is reported.
			final CollectionExportSource source = sourceEndpoint(copy);
			rejectMasking(copy);
			rejectIncremental(copy);
			final SourceConnection connection = resolveSourceConnection(source);
			final SelectionTarget destination = targetEndpoint(copy);
			// This relies on the source connection id being non-null, which
			// resolveSourceConnection has already ensured.
			checkSameConnection(source, destination);
			checkNotSameCollection(source, destination);
			final List warnings = new ArrayList<>();
			// Only find-query sources have a query to translate. A whole-collection copy carries
			// none.
			final ExportOptions translation =
					(source instanceof FindQueryNode)
							? ExportOptionsFactory.resolveSource((FindQueryNode) source, ExportKind.COPY)
							: ExportOptions.NONE;
			warnings.addAll(translation.warnings());
			idPolicyNotice(copy.idPolicy()).ifPresent(warnings::add);
			return new ExportUnitPlan(connection, source, destination, translation, warnings);
		}
		throw new ExportException(separateExportsMessage);
	}

	private static CollectionExportSource sourceEndpoint
	(
		final BaseExportUnit unit
	)
		throws ExportException
	{
		final ExportSourceItem source = unit.getSource();
		// Both accepted source kinds are checked for a database and collection before they are
		// returned.
		if (source instanceof CollectionRef n) {
			return requireSource(n);
		}
		if (source instanceof FindQueryNode q) {
			return requireSource(q);
		}
		throw new ExportException(sourceRejection(source));
	}

	private static CollectionExportSource requireSource
	(
		final CollectionExportSource source
	)
		throws ExportException
	{
		if (isBlankText(source.getDatabaseName()) || isBlankText(source.getCollectionName())) {
			throw new ExportException(missingSourceLocationMessage);
		}
		return source;
	}

	private static String sourceRejection
	(
		final ExportSourceItem source
	)
	{
		// A null source is reported as a missing location, not as an unsupported source.
		if (source == null) {
			return missingSourceLocationMessage;
		}
		if (source instanceof AggregationQueryNode) {
			return aggregationCopyMessage;
		}
		return ExportTaskValidator.isSingleCollection(source)
				? multiCollectionMessage
				: unsupportedSourceMessage;
	}

	private static void rejectMasking
	(
		final BaseExportUnit unit
	)
		throws ExportException
	{
		// Masking refuses the copy only when it is enabled and the settings contain masking.
		// Enabled with nothing set still passes.
		if (unit.isMaskingEnabled() && ExportTaskValidator.hasMasking(unit.getMaskingUnit())) {
			throw new ExportException(maskingMessage);
		}
	}

	private static void rejectIncremental
	(
		final BaseExportUnit unit
	)
		throws ExportException
	{
		if (unit.isIncremental()) {
			throw new ExportException(incrementalMessage);
		}
	}

	private SourceConnection resolveSourceConnection
	(
		final CollectionExportSource source
	)
		throws ExportException
	{
		final UUID connectionId = source.getConnectionId();
		if (connectionId == null) {
			throw new ExportException(missingSourceConnectionMessage);
		}
		// A connection without an access-manager id is not refused here, unlike in the aggregation
		// converter.
		return ((Optional<SourceConnection>) connectionResolver.apply(connectionId))
				.orElseThrow(() -> new ExportException(CompareTaskConverter.sourceUnmanagedMessage));
	}

	private static SelectionTarget targetEndpoint
	(
		final CollectionTargetExportUnit unit
	)
		throws ExportException
	{
		final ExportTarget target = unit.target();
		final CollectionTarget destination =
				(target == null) ? null : target.getCollection();
		if (!hasTargetLocation(destination)) {
			throw new ExportException(missingTargetMessage);
		}
		return destination;
	}

	private static boolean hasTargetLocation
	(
		final SelectionTarget destination
	)
	{
		return (destination != null)
				&& !isBlankText(destination.getDatabaseName())
				&& !isBlankText(destination.getSelectionName());
	}

	private static void checkSameConnection
	(
		final CollectionExportSource source,
		final SelectionTarget destination
	)
		throws ExportException
	{
		// A null target connection id never equals the source id, so it is reported as a
		// cross-connection copy.
		if (!source.getConnectionId().equals(destination.getConnectionId())) {
			throw new ExportException(crossConnectionMessage);
		}
	}

	private static void checkNotSameCollection
	(
		final CollectionExportSource source,
		final SelectionTarget destination
	)
		throws ExportException
	{
		// The names are compared exactly and case-sensitively, so "shop.Orders" and "shop.orders"
		// count as different collections.
		if ((source.getDatabaseName().equals(destination.getDatabaseName()))
			&& (source.getCollectionName().equals(destination.getSelectionName())))
		{
			throw new ExportException(sameCollectionMessage);
		}
	}

	/**
	 * Maps the document {@code _id} policy to a notice for the saved task. A missing policy counts as
	 * {@link ExportIdPolicy#OVERWRITE_EXISTING}.
	 * <ul>
	 *   <li>{@link ExportIdPolicy#ABORT} gives no notice.
	 *   <li>{@link ExportIdPolicy#OVERWRITE_EXISTING}, {@link ExportIdPolicy#SKIP} and
	 *       {@link ExportIdPolicy#INSERT_WITH_NEW_ID_ON_CLASH} give a notice that the policy isn't
	 *       applied and the copy stops at the first document whose {@code _id} exists in the target.
	 *   <li>The policies that drop or clear the target, or always insert with a new {@code _id}, are
	 *       refused.
	 * </ul>
	 */
	private static Optional idPolicyNotice
	(
		final ExportIdPolicy policy
	)
		throws ExportException
	{
		// A missing policy counts as OVERWRITE_EXISTING, so it gets a notice rather than passing
		// silently.
		final ExportIdPolicy effectivePolicy =
				(policy == null) ? ExportIdPolicy.OVERWRITE_EXISTING : policy;
		// This switch has no default branch, so a new ExportIdPolicy constant won't compile until
		// it is handled here.
		return switch (effectivePolicy) {
			case ABORT -> Optional.empty();
			case OVERWRITE_EXISTING,
				SKIP,
				INSERT_WITH_NEW_ID_ON_CLASH
				-> Optional.of
						(
								"'" + effectivePolicy.toLongDescription()
										+ "' isn't applied; Beacon stops at the first document "
										+ "whose _id already exists in the target"
						);
			case DROP_EXISTING_COLLECTION,
				CLEAR_EXISTING_COLLECTION
				-> throw new ExportException(dropNotAllowedMessage);
			case ALWAYS_INSERT_WITH_NEW_ID
			-> throw new ExportException(idKeptMessage);
		};
	}

	static boolean isBlankText
	(
		final String value
	)
	{
		// Whitespace-only text counts as blank, just like null.
		return (value == null) || value.isBlank();
	}
}
