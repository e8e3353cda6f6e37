package app.utils.docsview;

/**
 * Whether progress is shown as a known amount or as indeterminate, chosen from a boolean flag.
 */
public enum ProgressMode {
    DETERMINATE,
    INDETERMINATE;

    public static ProgressMode of(boolean indeterminate) {
        return indeterminate ? INDETERMINATE : DETERMINATE;
    }

    public boolean isIndeterminate() {
        return this == INDETERMINATE;
    }
}
