package app.lens;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.pmw.tinylog.Logger;

import t3.utils.conversion.ConversionException;

/**
 * Checks a view's query and projection against the rules MongoDB sets for views.
 */
final class ViewRuleChecker {

    /**
     * Names the forbidden query operator.
     */
    static final String queryWarningFormat = "A view can't use %s in its query. Remove it "
            + "to create the view on 3T Lens.";

    /**
     * Query operators a MongoDB view rejects, including {@code $text} and the geo operators.
     */
    private static final Set forbiddenQueryOperators = Set.of(
            "$where",
            "$near",
            "$nearSphere",
            "$text");

    /**
     * The find-only projection forms a MongoDB view rejects.
     */
    static final String projectionWarning = "A view can't use the find forms of $slice, $elemMatch, "
            + "$meta or a positional $ in its projection. Use 1, 0 or an aggregation expression to create "
            + "the view on 3T Lens.";

    private ViewRuleChecker() {
    }

    /**
     * Names the first rule a view query or projection breaks, or reports that the pair is fine; an unparsable part is skipped.
     *
     * @param query      the Mongo Shell query text, possibly blank
     * @param projection the Mongo Shell projection text, possibly blank
     * @param mode       how a query written as a document is parsed
     */
    static Optional findViewProblem(String query, String projection, ParseMode mode) {
        // The query is searched for forbidden keys at any nesting level, starting at depth 0. A
        // blank or unparsable query is searched as null and finds nothing.
        Optional queryProblem = findForbidden(parseOrNull(query, QueryTarget.QUERY, mode), (Predicate<String>) forbiddenQueryOperators::contains, 0);

        if (queryProblem.isPresent()) {
            // For example, a query containing $where reports "A view can't use $where in its
            // query…".
            return queryProblem.map((Function<String, String>) operator -> queryWarningFormat.formatted(operator));
        }

        // The projection is checked only when the query is clean, so at most one problem is
        // reported, and a query problem wins.
        return QueryOperatorDetector.containsOperator(parseOrNull(projection, QueryTarget.PROJECTION, mode))
                ? Optional.of(projectionWarning)
                : Optional.empty();
    }

    /**
     * Parses one blank-tolerant part, giving up on a part the parser rejects.
     *
     * @param text   the Mongo Shell text, possibly blank
     * @param target the part the text came from, used to label a parse failure
     * @param mode   how a query written as a document is parsed
     * @return the parsed document, or {@code null} when the text is blank or does not parse
     */
    private static Object parseOrNull(String text, QueryTarget target, ParseMode mode) {
        // Blank text is never handed to the parser.
        if (QueryParser.isBlankQuery(text)) {
            return null;
        }

        try {
            // Runtime exceptions are caught as well, so no parser failure escapes this check.
            return QueryParser.parseDocument(text, mode).document();
        } catch (ConversionException | RuntimeException parseProblem) {
            // An unparsable part can't be checked here; the later conversion reports the parse failure.
            Logger.debug(
                    "The {0} can't be parsed for the view rules: {1}",
                    target,
                    parseProblem.getClass().getSimpleName());

            return null;
        }
    }

    /**
     * Finds the first document key a view rule forbids, searching nested documents and lists recursively up to a fixed depth.
     *
     * @param value    the parsed value to search, or {@code null}
     * @param keyProve whether a given document key is forbidden
     * @param depth    the nesting depth of {@code value}
     * @return the first forbidden key encountered, or empty when none is present
     */
    private static Optional findForbidden(Object value, Predicate keyProve, int depth) {
        // Stop at a deeply nested value instead of overflowing the call stack.
        if (depth > 100) {
            return Optional.empty();
        }

        // Only documents and lists are searched. Any other value, including null, has no keys to
        // check.
        if (value instanceof Map) {
            return findForbiddenInMap((Map) value, keyProve, depth);
        }

        if (value instanceof List) {
            // findFirst stops the lazy stream at the first hit, so later items are not searched.
            return ((List) value).stream()
                    .map(child -> findForbidden(child, keyProve, depth + 1))
                    .flatMap((Function<Optional, java.util.stream.Stream>) java.util.Optional::stream)
                    .findFirst();
        }

        return Optional.empty();
    }

    /**
     * Checks each key of a document and then searches its value.
     */
    private static Optional findForbiddenInMap(Map document, Predicate keyProve, int depth) {
        for (var entry : (java.util.Set<Map.Entry>) document.entrySet()) {
            // String.valueOf turns a null key into "null", which matches no operator.
            String key = String.valueOf(entry.getKey());

            // A key is tested before its value, so the first forbidden key in entry order is
            // reported, not one nested beneath it.
            if (keyProve.test(key)) {
                return Optional.of(key);
            }

            Optional result = findForbidden(entry.getValue(), keyProve, depth + 1);

            if (result.isPresent()) {
                return result;
            }
        }

        return Optional.empty();
    }

}
