package app.lens;

import java.util.List;

/**
 * The compare options of a comparison task; comparisonFields, ignoredFields, batchSize and
 * floatComparisonTolerance may be null.
 */
public record CompareConfig(List<String> matchFields, String compareMode, List<String> comparisonFields,
		List<String> ignoredFields, Integer batchSize, boolean treatNumbersEqually, boolean compareFloatsWithTolerance,
		Double floatComparisonTolerance, boolean treatNullAsMissing) {
}
