package t3.utils.mongo.json.template;

/**
 * Controls how MongoDB Timestamp values should be converted to output text.
 * 
 * <p>Determines whether Timestamp values should be transformed to datetime format
 * or kept in their original timestamp representation.</p>
 * 
 * <p>This enum is used by {@link TimestampTemplate} to configure timestamp transformation behavior.</p>
 */
public enum TimestampMode {
    /**
     * Transform Timestamp values to datetime format.
     */
    TRANSFORM_TO_DATETIME("Transform timestamps to DateTime format"),

    /**
     * Keep Timestamp values in their original format.
     */
    KEEP_AS_TIMESTAMP("Keep timestamps as Timestamp format");

    private final String description;

    TimestampMode(String description) {
        this.description = description;
    }

    /**
     * Gets the human-readable description of this timestamp mode.
     * 
     * @return a description suitable for UI display
     */
    public String getDescription() {
        return description;
    }

    /**
     * Checks if this mode requires timestamp transformation.
     * 
     * @return true if timestamps should be converted to datetime format
     */
    public boolean shouldTransform() {
        // KEEP_AS_TIMESTAMP is the only other value, so this is false for it.
        return this == TimestampMode.TRANSFORM_TO_DATETIME;
    }
}
