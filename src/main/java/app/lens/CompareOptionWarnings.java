/*
 * Lists, as user-facing text, the comparison settings the receiving side doesn't apply.
 * collectWarnings checks the request in a fixed order: query or projection on either endpoint,
 * any-occurrence on custom match fields, any-occurrence on the specific or ignored fields, then
 * dotted ignored field names. Each warning is added at most once, and an empty list means nothing
 * was found.
 */
package app.lens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.FilterMode;
import t3.datacompare.model.OccurrenceMode;

final class CompareOptionWarnings {

    static final String QUERY_NOT_APPLIED =
            "Query filters and projections aren't applied; 3T Lens compares the whole collections.";
    static final String MATCH_OCCURRENCE_NOT_APPLIED =
            "'Any Occurrence' isn't applied to match fields;"
                    + " 3T Lens uses each field name as given.";
    static final String IGNORE_OCCURRENCE_NOT_APPLIED =
            "'Any Occurrence' isn't applied to compared or ignored fields;"
                    + " 3T Lens uses each field name as given.";
    private static final String NESTED_IGNORE_TEMPLATE =
            "Nested ignored fields such as '%s'"
                    + " aren't ignored by 3T Lens; their differences will be reported.";
    private static final String EMPTY_JSON = "{}";

    private CompareOptionWarnings() {}

    static List<String> collectWarnings(CompareRequest request) {
        List<String> warnings = new ArrayList<>();
        if (hasQueryOrProjection(request.source()) || hasQueryOrProjection(request.target())) {
            warnings.add(QUERY_NOT_APPLIED);
        }

        CompareRowBase base = request.compareSettings();
        // Match fields are only looked at when a custom match is set; with the default match their
        // occurrence modes never warn.
        if (!base.usesDefaultMatch() && hasAnyOccurrence(base.matchFields())) {
            warnings.add(MATCH_OCCURRENCE_NOT_APPLIED);
        }
        // selectedFields gives null outside the specific and ignore modes, and hasAnyOccurrence
        // treats null as no match.
        if (hasAnyOccurrence(selectedFields(base))) {
            warnings.add(IGNORE_OCCURRENCE_NOT_APPLIED);
        }
        // Only the first dotted ignored name is quoted, e.g. ignored fields a, b.c and d.e give
        // one warning naming 'b.c'.
        firstNestedIgnored(base)
                .ifPresent(
                        field -> warnings.add(
                                NESTED_IGNORE_TEMPLATE.formatted(field)));
        return warnings;
    }

    private static Optional<String> firstNestedIgnored(CompareRowBase base) {
        if (base.fieldMode() != FilterMode.IGNORE_FIELDS) {
            return Optional.empty();
        }
        return StreamSupport.stream(base.ignoredFields().spliterator(), false)
                .map(comparisonOption -> comparisonOption.fieldName)
                .filter(name -> name != null && name.contains("."))
                .findFirst();
    }

    private static boolean hasQueryOrProjection(CollectionEndpoint collection) {
        return isMeaningful(collection.filter()) || isMeaningful(collection.projection());
    }

    private static boolean isMeaningful(String jsonFragment) {
        // Null becomes empty and all whitespace is removed, so null, blank and '{ }' count as not
        // set, while '{a: 1}' counts.
        String whitespaceRemoved = StringUtils.deleteWhitespace(StringUtils.defaultString(jsonFragment));
        return !whitespaceRemoved.isEmpty() && !EMPTY_JSON.equals(whitespaceRemoved);
    }

    private static ComparisonOptions selectedFields(CompareRowBase base) {
        if (base.fieldMode() == FilterMode.SPECIFIC_FIELDS) {
            return base.specificFields();
        }
        return base.fieldMode() == FilterMode.IGNORE_FIELDS ? base.ignoredFields() : null;
    }

    private static boolean hasAnyOccurrence(ComparisonOptions options) {
        return options != null
                && StreamSupport.stream(options.spliterator(), false)
                        .anyMatch(option -> option.occurrence == OccurrenceMode.ANY_OCCURRENCE);
    }
}
