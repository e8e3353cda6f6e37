package t3.datacompare.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;

/**
 * A source document whose match key was found in more than one target document.
 */
public class MatchResult {

	private final Object key;
	private final Object sourceId;
	private final List<Object> targetIds = new ArrayList<>();
	private final String sourceLabel;
	private final String targetLabel;

	public MatchResult(Object key, Object sourceId, List<Object> targetIds, String sourceLabel, String targetLabel) {
		this.key = key;
		this.sourceId = sourceId;
		// The ids are copied, so later changes to the caller's list don't reach this result. A
		// null list throws.
		this.targetIds.addAll(targetIds);
		this.sourceLabel = sourceLabel;
		this.targetLabel = targetLabel;
	}

	/** The match key the documents share. */
	public Object getKey() {
		return key;
	}

	public Object getSourceId() {
		return sourceId;
	}

	public List<Object> getTargetIds() {
		return targetIds;
	}

	/** The labels of the source and the target collection. */
	public Pair<String, String> getLabels() {
		// A new pair on every call, source label first.
		return new Pair<>(sourceLabel, targetLabel);
	}
}
