/*
 * Classifies mongorestore output one line at a time and forwards what it finds to a single
 * listener. Each line is tried against a fixed series of patterns, and the first one that matches
 * decides which listener method is called. Named groups such as db, collection and message feed
 * the namespace and text passed on. Some lines are consumed without any call, and a line that no
 * pattern recognizes is still forwarded as a plain message.
 */
package app.mongo.tools;

import java.util.Optional;
import java.util.regex.Matcher;

/**
 * Reads mongorestore's log lines and tells a listener what they report: collections started and
 * finished, progress, index restores, warnings and errors.
 */
public class RestoreOutputParser {

    private final RestoreProgressListener listener;

    public RestoreOutputParser(RestoreProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 when the group took no part in the match; otherwise the text is parsed as a
     * decimal and truncated, so "12.7" gives 12.
     */
    private static long number(Matcher m, String group) {
        String text = m.group(group);
        return text == null ? 0 : (long) Double.parseDouble(text);
    }

    /** Handles one line; returns false when no pattern knew it (it is then passed on as a message). */
    public boolean parse(String line) {
        Matcher m;
        // Patterns are tried in order and the first match returns, so the more specific patterns
        // must come before the generic ones further down.
        if ((m = RestoreLogPatterns.progressPattern.matcher(line)).matches()) {
            String ns = m.group("db") + "." + m.group("collection");
            // The amount is scaled to bytes: "1.5" with "MB" gives 1.5 × 1048576 = 1572864.
            long done = (long) (Double.parseDouble(m.group("done")) * unit(m.group("doneUnit")));
            long total = (long) (Double.parseDouble(m.group("total")) * unit(m.group("totalUnit")));
            listener.onProgress(ns, null, done, total);
            return true;
        }
        if ((m = RestoreLogPatterns.restoringFromPattern.matcher(line)).matches()) {
            listener.onCollectionStart(m.group("db") + "." + m.group("collection"), m.group("source"), null, Optional.empty());
            return true;
        }
        if ((m = RestoreLogPatterns.finishedRestoringPattern.matcher(line)).matches()) {
            String ns = m.group("db") + "." + m.group("collection");
            listener.onDocumentsRestored(ns, m.group("message"), m.group("message"), number(m, "documents"));
            // A finished line reporting any failures also raises a warning carrying the same
            // message.
            if (number(m, "failures") > 0) {
                listener.onWarning(m.group("message"));
            }
            return true;
        }
        if ((m = RestoreLogPatterns.restoringIndexesPattern.matcher(line)).matches()) {
            listener.onIndexRestored(m.group("db") + "." + m.group("collection"), m.group("message"), 1);
            return true;
        }
        if ((m = RestoreLogPatterns.clusteredIndexErrorPattern.matcher(line)).matches()) {
            listener.onIndexFailed(m.group("db") + "." + m.group("collection"), line.trim(), 1);
            return true;
        }
        // Each assignment sets m before the next test, so m is the matcher that actually matched
        // when message is read.
        if ((m = RestoreLogPatterns.failedPattern.matcher(line)).matches()
                || (m = RestoreLogPatterns.errorPattern.matcher(line)).matches()
                || (m = RestoreLogPatterns.assertionPattern.matcher(line)).matches()) {
            listener.onError(m.group("message"));
            return true;
        }
        if ((m = RestoreLogPatterns.deprecatedDbCollectionPattern.matcher(line)).matches()) {
            listener.onWarning(m.group("message"));
            return true;
        }
        for (var pattern : new java.util.regex.Pattern[] { RestoreLogPatterns.preparingCollectionsPattern,
                RestoreLogPatterns.readingMetadataPattern, RestoreLogPatterns.noIndexesPattern,
                RestoreLogPatterns.documentCountPattern, RestoreLogPatterns.checkingCollectionDataPattern,
                RestoreLogPatterns.buildingCollectionListPattern, RestoreLogPatterns.onePattern }) {
            if ((m = pattern.matcher(line)).matches()) {
                // group("message") would throw for a pattern with no such group, so hasGroup is
                // checked first and the trimmed line is used instead.
                listener.onMessage(m.groupCount() > 0 && hasGroup(pattern, "message") ? m.group("message") : line.trim());
                return true;
            }
        }
        // These lines count as understood but are dropped without telling the listener.
        if (RestoreLogPatterns.emptyMessagePattern.matcher(line).matches()
                || RestoreLogPatterns.indexDocumentPattern.matcher(line).matches()) {
            return true;
        }
        listener.onMessage(line.trim());
        return false;
    }

    private static boolean hasGroup(java.util.regex.Pattern pattern, String name) {
        // Looks for the named group in the pattern's source text.
        return pattern.pattern().contains("(?<" + name + ">");
    }

    /**
     * Uses binary multiples of 1024; any other unit text counts as plain bytes.
     */
    private static double unit(String unit) {
        return switch (unit) {
            case "KB" -> 1024d;
            case "MB" -> 1024d * 1024;
            case "GB" -> 1024d * 1024 * 1024;
            case "TB" -> 1024d * 1024 * 1024 * 1024;
            default -> 1d;
        };
    }
}
