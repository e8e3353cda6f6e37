package t3.utils.hex.paging;

import java.util.Map;

import org.bson.Document;

/**
 * Determines whether a MongoDB document, such as a find projection, is simple.
 *
 * <p><b>Excluded keys:</b> any key beginning with {@code $} is treated
 * as a MongoDB operator and forces the check to return {@code false}.</p>
 *
 * <p><b>Accepted value types:</b> {@link Number} or {@link Boolean}
 * leaves, or a non-empty nested {@link Document} whose entries are
 * simple in the same way.</p>
 */
final class SimpleFilterCheck {

    private SimpleFilterCheck() {
        // utility class
    }

    /**
     * Returns {@code true} when {@code document} contains only simple entries.
     *
     * <p>An empty or {@code null} document is treated as trivially simple.</p>
     */
    static boolean isSimpleFilter(final Document document) {
        return document == null
                || document.isEmpty()
                || allFieldsSimple(document);
    }

    private static boolean allFieldsSimple(final Document document) {
        // A nested empty document is not simple, though an empty top-level document is, since
        // isSimpleFilter accepts it before this check.
        return !document.isEmpty()
                && document.entrySet().stream().allMatch(SimpleFilterCheck::isSimpleEntry);
    }

    private static boolean isSimpleEntry(final Map.Entry<String, Object> entry) {
        // A key starting with "$" at any depth makes the whole document non-simple.
        return !entry.getKey().startsWith("$") && isSimpleValue(entry.getValue());
    }

    private static boolean isSimpleValue(final Object value) {
        if (value instanceof Document) {
            return allFieldsSimple((Document) value);
        }
        // Strings, arrays and null fail, so a projection using them counts as not simple.
        return value instanceof Number || value instanceof Boolean;
    }
}
