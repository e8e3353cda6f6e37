package t3.datacompare.model;

/**
 * One comparison of a Data Compare and Sync job: a source and a target collection, the fields the
 * documents are matched on, which fields are compared, and how values count as equal.
 * <p>
 * The getters with odd names (getFilteredOptions, getSourceReplacementLists, isSaveOrder ...) are the
 * names the row's callers use for the same settings.
 */
public class CompareRowBase {

	private final CompareSide source;
	private final CompareSide target;
	private final boolean defaultMatch;
	private final ComparisonOptions matchOptions;
	private final FilterMode fieldMode;
	private final ComparisonOptions specificFields;
	private final ComparisonOptions ignoredFields;
	private final int batchSize;
	private final boolean treatNumbersEqually;
	private final boolean compareFloatsWithTolerance;
	private final double floatTolerance;
	private final boolean treatNullAsMissing;

	/** Counts of the last run: documents read from each side. */
	private long leftCount = -1;
	/**
	 * Both counts stay -1 until setCounts is first called, which tells a row never run from one
	 * that read no documents.
	 */
	private long rightCount = -1;

	/** Matches on _id and compares all fields, values of different numeric types being different. */
	public CompareRowBase(CompareSide source, CompareSide target) {
		// Default match on _id, all fields, empty option sets, batch size 0, no float tolerance,
		// and null distinct from missing.
		this(source, target, true, new ComparisonOptions(), FilterMode.ALL_FIELDS, new ComparisonOptions(),
				new ComparisonOptions());
	}

	public CompareRowBase(CompareSide source, CompareSide target, boolean defaultMatch, ComparisonOptions matchOptions,
			FilterMode fieldMode, ComparisonOptions specificFields, ComparisonOptions ignoredFields) {
		// Batch size 0 takes the driver's default; the tolerance is NaN while tolerance comparison
		// is off.
		this(source, target, defaultMatch, matchOptions, fieldMode, specificFields, ignoredFields, 0, false, false,
				Double.NaN, false);
	}

	public CompareRowBase(CompareSide source, CompareSide target, boolean defaultMatch, ComparisonOptions matchOptions,
			FilterMode fieldMode, ComparisonOptions specificFields, ComparisonOptions ignoredFields, int batchSize,
			boolean treatNumbersEqually, boolean compareFloatsWithTolerance, double floatTolerance,
			boolean treatNullAsMissing) {
		this.source = source;
		this.target = target;
		this.defaultMatch = defaultMatch;
		this.matchOptions = new ComparisonOptions(matchOptions);
		// A null field mode means all fields.
		this.fieldMode = fieldMode == null ? FilterMode.ALL_FIELDS : fieldMode;
		this.specificFields = new ComparisonOptions(specificFields);
		this.ignoredFields = new ComparisonOptions(ignoredFields);
		this.batchSize = batchSize;
		this.treatNumbersEqually = treatNumbersEqually;
		this.compareFloatsWithTolerance = compareFloatsWithTolerance;
		this.floatTolerance = floatTolerance;
		this.treatNullAsMissing = treatNullAsMissing;
	}

	public CompareSide getSource() {
		return source;
	}

	public CompareSide getTarget() {
		return target;
	}

	public CompareSide getLeft() {
		return source;
	}

	public CompareSide getRight() {
		return target;
	}

	/** Whether documents are matched on _id (the match options are then not used). */
	public boolean usesDefaultMatch() {
		// An empty match list falls back to _id even when defaultMatch is false.
		return defaultMatch || matchOptions.isEmpty();
	}

	public ComparisonOptions matchOptions() {
		return matchOptions;
	}

	/** The fields documents are matched on: _id, or the match options. */
	public ComparisonOptions matchFields() {
		// Example: defaultMatch false with options a and b matches on a and b; with no options, on
		// _id.
		return usesDefaultMatch() ? ComparisonOptions.of("_id") : matchOptions;
	}

	public FilterMode fieldMode() {
		return fieldMode;
	}

	public ComparisonOptions specificFields() {
		return specificFields;
	}

	public ComparisonOptions ignoredFields() {
		return ignoredFields;
	}

	/** Documents read per batch; not positive for the driver's default. */
	public int batchSize() {
		return batchSize;
	}

	/** Whether 1, 1L and 1.0 count as the same value. */
	public boolean treatNumbersEqually() {
		return treatNumbersEqually;
	}

	public boolean compareFloatsWithTolerance() {
		return compareFloatsWithTolerance;
	}

	public double floatTolerance() {
		return floatTolerance;
	}

	/** Whether a null field counts as the field being absent. */
	public boolean treatNullAsMissing() {
		return treatNullAsMissing;
	}

	/** Whether the field takes part in the comparison under the row's field mode. */
	public boolean isCompared(String path) {
		// Match fields always take part, whatever the field mode excludes; under default matching,
		// an ignored _id is still compared.
		if (matchFields().matchesPath(path)) {
			return true;
		}
		switch (fieldMode) {
		case SPECIFIC_FIELDS:
			return specificFields.matchesPath(path) || specificFields.leadsTo(path);
		case IGNORE_FIELDS:
			return !ignoredFields.matchesPath(path);
		// ALL_FIELDS and any other mode compare every field.
		default:
			return true;
		}
	}

	public long getLeftCount() {
		return leftCount;
	}

	public long getRightCount() {
		return rightCount;
	}

	public void setCounts(long left, long right) {
		this.leftCount = left;
		this.rightCount = right;
	}

	/** Whether the row was made from two items of the connection trees. */
	public boolean hasTreeItems() {
		return false;
	}

	// ---- the same settings under the names of the row's callers ----

	public boolean isTreeRow() {
		// Each caller name returns one setting above, whatever the name suggests; isTreeRow is
		// defaultMatch itself, not usesDefaultMatch, so it can be false while matching falls back
		// to _id.
		return defaultMatch;
	}

	public ComparisonOptions getFilteredOptions() {
		return matchOptions;
	}

	public FilterMode getFilterMode() {
		return fieldMode;
	}

	public ComparisonOptions getSourceReplacementLists() {
		return specificFields;
	}

	public ComparisonOptions getComparisonType() {
		return ignoredFields;
	}

	/**
	 * Same value as batchSize(), including 0 or less for the driver's default.
	 */
	public int getDestinationType() {
		return batchSize;
	}

	public boolean isSaveOrder() {
		return treatNumbersEqually;
	}

	public boolean isDirtyCheckCheckbox() {
		return compareFloatsWithTolerance;
	}

	/**
	 * The float tolerance; NaN for rows built without one.
	 */
	public double getSourceOrder() {
		return floatTolerance;
	}

	public boolean isUseDatabasePagingPerformance() {
		return treatNullAsMissing;
	}

	@Override
	public String toString() {
		// Example: "shop.orders <-> shop.orders_copy".
		return source.getDatabaseName() + "." + source.getCollectionName() + " <-> " + target.getDatabaseName() + "."
				+ target.getCollectionName();
	}
}
