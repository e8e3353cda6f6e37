package app.utils.docsview;

/**
 * Either displays a dialog or just updates a counter.
 */
public enum DialogMode {
    SHOW_DIALOG,
    UPDATE_COUNTER;

    /**
     * true gives SHOW_DIALOG, false gives UPDATE_COUNTER.
     */
    public static DialogMode of(boolean showDialog) {
        return showDialog ? SHOW_DIALOG : UPDATE_COUNTER;
    }

    public boolean showsDialog() {
        return this == SHOW_DIALOG;
    }
}
