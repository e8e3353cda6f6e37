/*
 * Walks a query given as nested maps and reports whether any entry uses certain operators: an
 * $elemMatch or $meta key, a $slice whose value is a number or a list of numbers, or a dotted key
 * with a segment starting with '$'. The search descends into map values under keys that don't
 * start with '$'; lists and other values are not searched.
 */
package app.lens;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class QueryOperatorDetector {

    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    private static final Set<String> OPERATOR_KEYS = Set.of("$elemMatch", "$meta");

    private QueryOperatorDetector() {}

    static boolean containsOperator(Object query) {
        return containsOperatorAt(query, 0);
    }

    // Nested maps are searched up to a depth of 100.
    private static boolean containsOperatorAt(Object node, int depth) {
        if (node instanceof Map<?, ?> map && depth <= 100) {
            return map.entrySet().stream().anyMatch(entry -> entryHasOperator(entry, depth));
        }
        return false;
    }

    private static boolean entryHasOperator(java.util.Map.Entry<?, ?> entry, int depth) {
        String key = String.valueOf(entry.getKey());
        // e.g. {a: {$elemMatch: {...}}} recurses into a at depth 1 and matches there, while
        // {'a.$': 1} matches on its key alone.
        if (isDottedOperatorPath(key) || isAllowedEntry(entry)) {
            return true;
        }
        // Values under any other '$' key are never searched, so {$not: {$elemMatch: {...}}} gives
        // false.
        return !key.startsWith("$") && containsOperatorAt(entry.getValue(), depth + 1);
    }

    private static boolean isAllowedEntry(java.util.Map.Entry<?, ?> entry) {
        return OPERATOR_KEYS.contains(entry.getKey())
                || "$slice".equals(entry.getKey()) && isNumericSlice(entry);
    }

    private static boolean isNumericSlice(java.util.Map.Entry<?, ?> entry) {
        Object value = entry.getValue();
        return (value instanceof Number)
                || (value instanceof List<?> list && list.stream().allMatch(Number.class::isInstance));
    }

    private static boolean isDottedOperatorPath(String key) {
        return (key.indexOf('.') >= 0)
                && DOT_PATTERN.splitAsStream(key).anyMatch(segment -> segment.startsWith("$"));
    }
}
