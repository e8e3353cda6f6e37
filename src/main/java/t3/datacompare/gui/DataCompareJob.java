package t3.datacompare.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import t3.datacompare.model.CompareRowBase;

/**
 * A Data Compare and Sync job: the comparisons (pairs of collections) it runs.
 */
public class DataCompareJob {

	private final String name;
	private final List<CompareRowBase> comparisons = new ArrayList<>();

	public DataCompareJob(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns this so comparisons can be chained; the same comparison added twice appears twice.
	 */
	public DataCompareJob add(CompareRowBase comparison) {
		comparisons.add(comparison);
		return this;
	}

	public List<CompareRowBase> getComparisons() {
		// The live list, not a copy; changes made through it change the job.
		return comparisons;
	}

	/** The connections of the comparisons' source sides, each once, in the order of the comparisons. */
	public List<UUID> getPrimaryConnectionIds() {
		final List<UUID> ids = new ArrayList<>();
		for (CompareRowBase comparison : comparisons) {
			// A linear search keeps first-seen order; for n comparisons it costs up to n² checks.
			if (!ids.contains(comparison.getSource().getId())) {
				ids.add(comparison.getSource().getId());
			}
		}
		return ids;
	}

	/** The connections of the comparisons' target sides, each once, in the order of the comparisons. */
	public List<UUID> getSecondaryConnectionIds() {
		final List<UUID> ids = new ArrayList<>();
		for (CompareRowBase comparison : comparisons) {
			if (!ids.contains(comparison.getTarget().getId())) {
				ids.add(comparison.getTarget().getId());
			}
		}
		return ids;
	}
}
