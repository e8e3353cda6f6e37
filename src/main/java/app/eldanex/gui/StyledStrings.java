package app.eldanex.gui;

import org.eclipse.jface.viewers.StyledString;

/**
 * Static helpers for building JFace {@link StyledString} values.
 */
public final class StyledStrings {

    private StyledStrings() {}

    /**
     * Returns a {@link StyledString} with {@code primary} styled by {@link ItalicStyler}
     * and {@code (secondary)} appended as a plain suffix; just {@code secondary} when
     * {@code primary} is null, or {@code null} when {@code secondary} is null.
     */
    public static StyledString describe(String secondary, String primary) {
        // Null secondary text wins over everything, so a non-null primary alone still yields null.
        if (secondary == null) return null;
        if (primary == null) return new StyledString(secondary);
        else {
            StyledString s = new StyledString();
            s.append(primary, new ItalicStyler());
            // Example: primary "a", secondary "b" gives italic "a" followed by " (b)".
            s.append(" (" + secondary + ")");
            return s;
        }
    }

    /**
     * Returns a {@link StyledString} consisting of {@code keysAndName} (styled with {@link EmphasisStyler})
     * followed by a space and {@code accessPrivilege}, or {@code null} if either argument is null.
     */
    public static StyledString styledPair(String keysAndName, String accessPrivilege) {
        // Both parts are required; a single null part gives null rather than a half-filled string.
        if (keysAndName != null && accessPrivilege != null) {
            StyledString s = new StyledString();
            s.append(keysAndName, new EmphasisStyler());
            s.append(" ");
            s.append(accessPrivilege);
            return s;
        } else return null;
    }

    /** Appends {@code line} to {@code accu} with a preceding newline if {@code accu} is non-empty. */
    public static void appendLine(StyledString accu, StyledString line) {
        // Null or empty lines are skipped, so no blank separator lines are added.
        if (isBlank(accu, line)) return;
        // The newline goes only between entries, never before the first one.
        if (!accu.isEmpty()) accu.append("\n");
        accu.append(line);
    }

    /** Returns {@code true} if {@code accu} or {@code line} is null, or {@code line} is empty. */
    private static boolean isBlank(StyledString accu, StyledString line) {
        return null == accu || null == line || line.isEmpty();
    }
}
