package t3.utils.logs.patterns;

import java.util.regex.Pattern;

/**
 * Fragments of the log lines the MongoDB database tools print, for the patterns of each tool. A
 * line starts with a timestamp such as "2019-04-02T17:34:33.297+0100" and a tab.
 */
public class ToolLogPatterns {

    /**
     * Only subclasses construct this; the patterns themselves are static.
     */
    protected ToolLogPatterns() {
    }

    /** Wraps a pattern in a named group; a name may occur once in a composed pattern. */
    protected static Pattern namedGroup(Pattern subPattern, String name) {
        // Composing two patterns that carry the same group name, such as NAMESPACE twice, throws
        // PatternSyntaxException when compiled.
        return Pattern.compile("(?<" + name + ">" + subPattern + ")");
    }

    /** e.g. 2019-04-02T17:34:33.297+0100 */
    public static final Pattern TIMESTAMP = namedGroup(
            Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?([+-][0-9]{4}|Z)?"), "timestamp");

    /** database.collection: the database has no dot, the collection may. */
    public static final Pattern NAMESPACE = Pattern.compile(
            namedGroup(Pattern.compile("[^/\\\\. \"$]+"), "db") + "\\." + namedGroup(Pattern.compile("[^\\s$]+?"), "collection"));

    /** e.g. [########................] */
    public static final Pattern PROGRESS_BAR = namedGroup(Pattern.compile("\\[[#.]*\\]"), "progressBar");

    /**
     * The fraction is optional: it matches "12" and "12.5", but for ".5" only the "5". It has no
     * named group, so it may occur several times in one composed pattern.
     */
    public static final Pattern NUMBER = Pattern.compile("[0-9]+(\\.[0-9]+)?");

    /** A size unit: B, KB, MB, GB or TB. */
    public static final Pattern UNIT = Pattern.compile("[KMGT]?B");

    /** e.g. "7783162 documents" */
    public static final Pattern DOCUMENTS = Pattern.compile(namedGroup(Pattern.compile("[0-9]+"), "documents") + "\\s+documents?");

    /** e.g. "0 failures" */
    public static final Pattern FAILURES = Pattern.compile(namedGroup(Pattern.compile("[0-9]+"), "failures") + "\\s+failures?");

    /** The kind word after "error:", e.g. "assertion:". */
    public static final Pattern ERROR_LABEL = namedGroup(Pattern.compile("[A-Za-z ]*:?"), "errorLabel");
}
