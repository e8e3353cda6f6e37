package app.lens;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns Data Compare & Sync comparisons into compare task specs for the server. A comparison that
 * can't be saved fails the whole group, with a message that can be shown to the user as is.
 *
 * <p>Only top-level fields can be compared: a nested field in either field list fails the group.
 */
public final class CompareTaskConverter {

	static final String noComparisonsMessage =
			"Add at least one comparison before saving on Beacon.";

	static final String incompleteComparisonMessage =
			"A comparison is incomplete. Open it, check its settings and try again.";

	static final String noFieldsMessage =
			"Choose at least one field to compare before saving on Beacon.";

	/** {@code %s} - the first nested field found. */
	static final String nestedFieldMessage =
			"Beacon can't compare nested fields such as '%s'. Use top-level fields to save this comparison on Beacon.";

	static final String sourceUnmanagedMessage =
			"The source connection is not managed by Access Manager, so Beacon can't use it.";

	static final String targetUnmanagedMessage =
			"The target connection is not managed by Access Manager, so Beacon can't use it.";

	static final String missingSourceMessage =
			"Choose a source database and collection for every comparison before saving on Beacon.";

	static final String missingTargetMessage =
			"Choose a target database and collection for every comparison before saving on Beacon.";

	static final String defaultTaskDescription = "From Quarry Desk Data Compare & Sync.";

	/**
	 * Pairs the source-side messages so that resolveEndpoint can report which side of the
	 * comparison failed. targetErrorMessages does the same for the target side.
	 */
	private static final SideErrorMessages sourceErrorMessages =
			new SideErrorMessages(sourceUnmanagedMessage, missingSourceMessage);

	private static final SideErrorMessages targetErrorMessages =
			new SideErrorMessages(targetUnmanagedMessage, missingTargetMessage);

	private final Function connectionResolver;

	/**
	 * @param connectionResolver resolves an access-manager connection id to its server connection.
	 */
	public CompareTaskConverter
	(
		final Function connectionResolver
	)
	{
		this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
	}

	/** Uses the access-manager connection registry to resolve connection ids. */
	public CompareTaskConverter() {
		this((Function<UUID, Optional>) ConnectionRegistry::findConnection);
	}

	/**
	 * Checks a request group for anything that can't be saved, without building the tasks.
	 *
	 * @param group the requests to validate.
	 * @return the reason, or empty when the group converts.
	 */
	public Optional errorOf(final List group) {
		// Runs the full conversion and discards the specs, so it refuses exactly what convert
		// refuses. The description doesn't affect validity, which is why startedBy is null here.
		final LensResult result = convert(group, null);
		return (result instanceof LensError e)
				? Optional.of(e.message())
				: Optional.empty();
	}

	/**
	 * Converts the given requests into compare task specs and the warnings about the options the
	 * server doesn't apply. The whole group fails when one request can't be converted.
	 *
	 * @param group     the requests, in run order.
	 * @param startedBy the name of the task the requests come from, used in the task description;
	 *                  blank or {@code null} for the default description.
	 * @return {@link LensSuccess} with the specs and warnings, or {@link LensError} with the reason
	 *         the requests can't be converted.
	 */
	public LensResult convert(final List group, final String startedBy) {
		if (group == null || group.isEmpty()) {
			return new LensError(noComparisonsMessage);
		}
		final List comparisons = new ArrayList<>();
		// Several requests can give the same warning. The linked set keeps one copy of each, in
		// the order first seen.
		final Set warnings = new LinkedHashSet<>();
		try {
			// The first request that fails ends the loop, and the specs built so far are dropped
			// with it.
			for (final CompareRequest request : (List<CompareRequest>) group) {
				comparisons.add(buildTask(toComparison(request), startedBy));
				warnings.addAll(CompareOptionWarnings.collectWarnings(request));
			}
		}
		catch (final ConversionException e) {
			return new LensError(e.getMessage());
		}
		return new LensSuccess(comparisons, List.copyOf(warnings));
	}

	private CompareTask toComparison(final CompareRequest request) throws ConversionException {
		// This check has to come first: resolveEndpoint dereferences the endpoint without a null
		// check.
		if (isIncomplete(request)) {
			throw new ConversionException(incompleteComparisonMessage);
		}
		// The source is resolved before the target, so when both sides fail only the source
		// message is shown.
		final CollectionLocation source = resolveEndpoint(request.source(), sourceErrorMessages);
		final CollectionLocation target = resolveEndpoint(request.target(), targetErrorMessages);
		final CompareConfig fields = CompareConfigMapper.toCompareConfig(request.compareSettings());
		validateFields(fields);
		return new CompareTask(source, target, fields);
	}

	private static void validateFields
	(
		final CompareConfig fields
	)
		throws ConversionException
	{
		// A null field list passes and is skipped below. An empty list is refused because it
		// would compare no fields.
		if ((fields.comparisonFields() != null) && fields.comparisonFields().isEmpty()) {
			throw new ConversionException(noFieldsMessage);
		}
		final Optional nested =
				Stream.concat
						(
								(fields.ignoredFields() == null) ? Stream.empty() : fields.ignoredFields().stream(),
								(fields.comparisonFields() == null) ? Stream.empty() : fields.comparisonFields().stream()
						)
						.filter(name -> name.contains("."))
						.findFirst();
		if (nested.isPresent()) {
			throw new ConversionException(String.format(nestedFieldMessage, nested.get()));
		}
	}

	private static boolean isIncomplete
	(
		final CompareRequest request
	)
	{
		return (request == null) || (request.compareSettings() == null)
				|| (request.source() == null) || (request.target() == null);
	}

	private CollectionLocation resolveEndpoint
	(
		final CollectionEndpoint endpoint,
		final SideErrorMessages errorMessages
	)
		throws ConversionException
	{
		// A missing connection id is reported as unmanaged, not as incomplete.
		if (endpoint.connectionId() == null) {
			throw new ConversionException(errorMessages.unmanagedConnectionMessage());
		}
		final SourceConnection connection =
				((Optional<SourceConnection>) connectionResolver.apply(endpoint.connectionId()))
						.orElseThrow(() -> new ConversionException(errorMessages.unmanagedConnectionMessage()));
		// The connection is resolved first, so an unmanaged connection is reported even when the
		// names are blank too.
		if (StringUtils.isAnyBlank(endpoint.database(), endpoint.collection())) {
			throw new ConversionException(errorMessages.missingCollectionMessage());
		}
		return new CollectionLocation
		(
				connection.connectionId(),
				endpoint.database(),
				endpoint.collection()
		);
	}

	private static ComparisonTask buildTask
	(
		final CompareTask task,
		final String startedBy
	)
	{
		// For source shop.orders and target archive.orders this gives "Compare shop.orders →
		// archive.orders".
		final String name =
				"Compare " + task.source().database() + "." + task.source().collection()
						+ " → " + task.target().database() + "." + task.target().collection();
		// With startedBy "Nightly" this gives "From Quarry Desk task 'Nightly'."
		final String description =
				StringUtils.isBlank(startedBy)
						? defaultTaskDescription
						: "From Quarry Desk task '" + startedBy + "'.";
		return new ComparisonTask(name, description, task.source(), task.target(), task.config());
	}
}
