package t3.datacompare.gui;

import java.util.ArrayList;
import java.util.List;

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

	public DataCompareJob add(CompareRowBase comparison) {
		comparisons.add(comparison);
		return this;
	}

	public List<CompareRowBase> getComparisons() {
		return comparisons;
	}
}
