package app.utils.docsview;

/**
 * User-facing texts for when sensitive data protection hides values or makes editing or a
 * connection read-only. The class holds only constants, and its private constructor stops
 * instances.
 */
public final class SensitiveDataMessages {
    public static final String HIDDEN_VALUE_TEXT = "Hidden to protect sensitive data.";
    public static final String SOME_VALUES_HIDDEN_MESSAGE = "Some values on this page are hidden to protect sensitive data.";
    public static final String ALL_VALUES_HIDDEN_MESSAGE = "All values on this page are hidden to protect sensitive data.";
    public static final String PROTECTION_UNAVAILABLE_MESSAGE = "Sensitive data protection is unavailable, so all values are hidden.";
    public static final String READ_ONLY_LABEL = "Read-Only";
    public static final String EDITING_DISABLED_MESSAGE = "Editing is turned off while sensitive data protection is on.";
    public static final String READ_ONLY_TOOLTIP = "Read-only while sensitive data protection is on";
    /**
     * The two newlines put a blank line between the two sentences of the message.
     */
    public static final String READ_ONLY_CONNECTION_MESSAGE = "This connection is read-only while sensitive data protection is on.\n\nAny change, update, or deletion will not be available.";

    private SensitiveDataMessages() {
    }
}
