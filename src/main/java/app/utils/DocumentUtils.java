package app.utils;

import java.util.List;

import org.bson.Document;

/**
 * Helpers for BSON documents.
 */
public final class DocumentUtils {

    private DocumentUtils() {
    }

    /**
     * Removes the field at a dotted path, the way "$unset" does: a document field is removed, an
     * array element is set to null. A missing path changes nothing.
     */
    public static void removePath(Document document, String path) {
        if (document == null || path == null) {
            return;
        }
        String[] segments = path.split("\\.");
        Object container = document;
        for (int i = 0; i < segments.length - 1 && container != null; i++) {
            container = child(container, segments[i]);
        }
        String last = segments[segments.length - 1];
        if (container instanceof Document doc) {
            doc.remove(last);
        } else if (container instanceof List<?> list) {
            int index = index(last);
            if (index >= 0 && index < list.size()) {
                ((List<Object>) list).set(index, null);
            }
        }
    }

    private static Object child(Object container, String segment) {
        if (container instanceof Document doc) {
            return doc.get(segment);
        }
        if (container instanceof List<?> list) {
            int index = index(segment);
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
        return null;
    }

    private static int index(String segment) {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The "errmsg" of a failed command response, or the whole response as JSON. */
    public static String errorMessage(Document response) {
        Object message = response.get("errmsg");
        return message != null ? message.toString() : response.toJson();
    }

    /** A collation as JSON for a shell script, or null when there is none. */
    public static String formatCollation(Document collation) {
        return collation == null || collation.isEmpty() ? null : collation.toJson();
    }
}
