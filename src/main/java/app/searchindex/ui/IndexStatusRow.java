/*
 * Turns one replica's reported index status into five display strings for the details dialog's
 * per-host table. The private constructor computes every value once, so the getters only return
 * fixed text. Null or blank values become the em-dash. A status is parsed into an IndexStatus and
 * shown by its display name, while an unrecognized status is shown exactly as reported. The main
 * and staged index columns combine a status with a queryable flag: status text S with queryable
 * true gives "S (queryable)".
 */
package app.searchindex.ui;

import t3.searchindex.IndexStatus;
import app.vectorsearch.IndexStatusInfo;
import app.vectorsearch.ReplicaIndexStatus;

/// A display row for the details dialog's per-host status table. Null or blank values show an em-dash.
final class IndexStatusRow {
    static final String DASH_TEXT = "\u2014";

    private final String host;
    private final String status;
    private final String queryable;
    private final String mainIndex;
    private final String stagedIndex;

    private IndexStatusRow(ReplicaIndexStatus replica) {
        host = orDash(replica.getHostname());
        status = statusDisplay(replica.getStatus());
        queryable = queryableText(replica.getQueryable());
        // The main index goes through the same formatting as the staged index, since both are
        // IndexStatusInfo values.
        mainIndex = stagedIndexText(replica.getMainIndex());
        stagedIndex = stagedIndexText(replica.getStagedIndex());
    }

    static IndexStatusRow from(ReplicaIndexStatus replica) {
        return new IndexStatusRow(replica);
    }

    String getHost() {
        return host;
    }

    String getStatus() {
        return status;
    }

    String getQueryable() {
        return queryable;
    }

    String getMainIndex() {
        return mainIndex;
    }

    String getStagedIndex() {
        return stagedIndex;
    }

    private static String orDash(String value) {
        return value == null || value.isBlank() ? DASH_TEXT : value;
    }

    private static String statusDisplay(String rawStatus) {
        if (rawStatus == null || rawStatus.isBlank()) {
            return DASH_TEXT;
        }
        var parsed = IndexStatus.fromServerValue(rawStatus);
        // When parsing yields UNKNOWN, the raw server text is shown instead of UNKNOWN's display
        // name, so the user still sees what the server sent.
        return parsed == IndexStatus.UNKNOWN ? rawStatus : parsed.getDisplayName();
    }

    private static String queryableText(Boolean queryable) {
        if (queryable == null) {
            return DASH_TEXT;
        }
        return queryable ? "Yes" : "No";
    }

    private static String stagedIndexText(IndexStatusInfo info) {
        if (info == null) {
            return DASH_TEXT;
        }
        var statusText = statusDisplay(info.getStatus());
        // A missing or blank status blanks the whole cell, even when the info says the index is
        // queryable.
        if (DASH_TEXT.equals(statusText)) {
            return DASH_TEXT;
        }
        // Only an explicit true adds the suffix; null and false both show the bare status.
        return Boolean.TRUE.equals(info.getQueryable()) ? statusText + " (queryable)" : statusText;
    }
}
