package app.utils.docsview;

/**
 * Whether an operation notifies the user or runs silently, chosen from a boolean flag.
 */
public enum NotificationMode {
    NOTIFY_USER,
    SILENT;

    public static NotificationMode of(boolean silent) {
        return silent ? SILENT : NOTIFY_USER;
    }

    public boolean isSilent() {
        return this == SILENT;
    }
}
