package app.utils.docsview;

// Describes how the displayed status message changes from one state to another
enum VisibilityChange {

    UNCHANGED,
    SHOW,
    HIDE,
    SWITCH,
    CHANGE_TEXT;

    static VisibilityChange between(final StatusMessage oldMessage, final StatusMessage newMessage) {
        // Identity check; equal messages mean nothing changes.
        if (oldMessage == newMessage) {
            return UNCHANGED;
        }
        if (oldMessage == StatusMessage.NONE) {
            // Was not visible
            return SHOW;
        }
        if (newMessage == StatusMessage.NONE) {
            // Must be hidden
            return HIDE;
        }
        // Same warning level only swaps the text; a different level switches the display.
        return oldMessage.isWarning() == newMessage.isWarning()
                ? CHANGE_TEXT
                : SWITCH;
    }
}
