package app.docs.compare.tree;

import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.FilterMode;

/**
 * Receives the field filters of a comparison view.
 */
public interface FilterTarget {

	void setFieldFilter(ComparisonOptions fieldFilter);

	void setSpecificFilter(ComparisonOptions specificFilter);

	void setIgnoreFilter(ComparisonOptions ignoreFilter);

	void setFilterMode(FilterMode mode);
}
