package app.lens;

import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.FilterMode;

/**
 * Maps a compare row into the {@link CompareConfig} options of a 3T Lens compare task.
 */
final class CompareConfigMapper {

    /**
     * The match field used when none is chosen.
     */
    private static final String defaultMatchField = "_id";

    private CompareConfigMapper() {
    }

    /**
     * Translates one compare row into the options of a 3T Lens compare task.
     *
     * @param row the compare row
     */
    static CompareConfig toCompareConfig(CompareRowBase row) {
        // A row without a field mode compares all fields.
        FilterMode fieldMode = row.fieldMode() == null ? FilterMode.ALL_FIELDS : row.fieldMode();

        // Each field list is filled only for the mode that uses it. A batch size of zero or less
        // and a NaN or infinite tolerance become null, so the JSON leaves those keys out.
        return new CompareConfig(
                matchFields(row),
                fieldMode.name(),
                fieldMode == FilterMode.SPECIFIC_FIELDS
                        ? fieldNames(row.specificFields()) : null,
                fieldMode == FilterMode.IGNORE_FIELDS
                        ? fieldNames(row.ignoredFields()) : null,
                row.batchSize() > 0
                        ? row.batchSize() : null,
                row.treatNumbersEqually(),
                row.compareFloatsWithTolerance(),
                Double.isFinite(row.floatTolerance())
                        ? row.floatTolerance() : null,
                row.treatNullAsMissing());
    }

    /**
     * Reads the row's match fields, or {@code _id} when the row uses the default match or names no field.
     */
    private static List matchFields(CompareRowBase row) {
        // With the default match, the row's match options are ignored.
        List matchFields = row.usesDefaultMatch()
                ? List.of()
                : fieldNames(row.matchOptions());

        // An empty result, whether from the default match, null options or only blank names, falls
        // back to _id.
        return matchFields.isEmpty() ? List.of(defaultMatchField) : matchFields;
    }

    private static List fieldNames(ComparisonOptions options) {
        // Null options give an empty list rather than failing.
        if (options == null) {
            return List.of();
        }

        // Blank names are dropped, and duplicates keep their first position.
        return StreamSupport.stream(options.spliterator(), false)
                .map(option -> option.fieldName)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
    }
}
