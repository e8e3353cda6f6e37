package t3.datacompare.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;

/**
 * The outcome of comparing two collections: the match keys of the documents that differ (source
 * key first), of those only in the source and only in the target, and of source documents that
 * matched more than one target document.
 */
public class DiffResult {

	private final CompareRowBase compareRow;
	/**
	 * Each pair holds the source key first, then the target key.
	 */
	private final List<Pair<Object, Object>> differing = new ArrayList<>();
	private final List<Object> sourceOnly = new ArrayList<>();
	private final List<Object> targetOnly = new ArrayList<>();
	private final List<MatchResult> multipleMatches = new ArrayList<>();
	private long identicalCount;
	private long sourceCount;
	private long targetCount;

	public DiffResult(CompareRowBase compareRow) {
		this.compareRow = compareRow;
	}

	public CompareRowBase getCompareRow() {
		return compareRow;
	}

	/**
	 * Returns the list itself, so callers add to it directly.
	 */
	public List<Pair<Object, Object>> getDiffering() {
		return differing;
	}

	public List<Object> getSourceOnly() {
		return sourceOnly;
	}

	public List<Object> getTargetOnly() {
		return targetOnly;
	}

	public List<MatchResult> getMultipleMatches() {
		return multipleMatches;
	}

	public long getIdenticalCount() {
		return identicalCount;
	}

	public void addIdentical() {
		identicalCount++;
	}

	public long getSourceCount() {
		return sourceCount;
	}

	public long getTargetCount() {
		return targetCount;
	}

	public void setCounts(long source, long target) {
		this.sourceCount = source;
		this.targetCount = target;
		// The row gets the same counts, so the row and this result agree as long as counts are set
		// only here.
		compareRow.setCounts(source, target);
	}

	/** Whether the two collections hold the same documents. */
	public boolean isIdentical() {
		// identicalCount plays no part here. Two empty collections give a result that counts as
		// identical.
		return differing.isEmpty() && sourceOnly.isEmpty() && targetOnly.isEmpty() && multipleMatches.isEmpty();
	}

	@Override
	public String toString() {
		return "identical " + identicalCount + ", differing " + differing.size() + ", source only "
				+ sourceOnly.size() + ", target only " + targetOnly.size();
	}
}
