package app.utils.docsview;

import org.bson.Document;

/**
 * Checks whether a document's {@code _id} is a number equal to zero.
 * {@code null} input is safe-negative.
 */
final class ZeroIdCheck {

    private static final String ID_FIELD = "_id";

    private ZeroIdCheck() {
    }

    /** {@code true} iff {@code document}'s {@code _id} is a number equal to zero. */
    static boolean isZeroId(Document document) {
        // Null or a document without _id is never counted as zero.
        if (document == null || !document.containsKey(ID_FIELD)) {
            return false;
        }
        Object id = document.get(ID_FIELD);
        // Any numeric type counts: Integer 0, Long 0 and Double 0.0 all match, and -0.0 matches
        // too.
        return id instanceof Number && ((Number) id).doubleValue() == 0.0d;
    }
}
