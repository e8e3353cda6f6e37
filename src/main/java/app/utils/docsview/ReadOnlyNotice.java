package app.utils.docsview;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.connection.MessageDialogs;

/**
 * The user-facing message shown when an action is refused because the read-only lock is enabled,
 * or because sensitive data protection is on.
 */
record ReadOnlyNotice(String title, String message) {

    /** Notice for a specific refused action. */
    static ReadOnlyNotice readOnlyForAction(boolean sensitiveProtected, String action) {
        // For the action "deletion" the message reads "Read-only lock has been enabled, deletion
        // is not allowed."
        return create(sensitiveProtected, String.format("Read-only lock has been enabled, %s is not allowed.", action));
    }

    /** Notice for an action that is not allowed, not tied to a specific operation. */
    static ReadOnlyNotice readOnlyGeneric(boolean sensitiveProtected) {
        return create(sensitiveProtected, "This action is not allowed, Read-only lock has been enabled.");
    }

    private static ReadOnlyNotice create(boolean sensitiveProtected, String message) {
        // Sensitive data protection takes precedence, and its fixed message replaces the
        // action-specific one.
        if (sensitiveProtected) {
            return new ReadOnlyNotice("Read-Only", "Editing is turned off while sensitive data protection is on.");
        }
        return new ReadOnlyNotice("Read-Only Lock", message);
    }

    void show(Shell shell) {
        MessageDialogs.showErrorDialog(shell, title, message);
    }

	public String getMessage() {
		return message;
	}
}
