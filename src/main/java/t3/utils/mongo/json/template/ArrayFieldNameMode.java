package t3.utils.mongo.json.template;

/**
 * Defines whether field names should be displayed for array elements.
 */
public enum ArrayFieldNameMode {
    /**
     * Include field names for array elements.
     */
    INCLUDE_ARRAY_FIELD_NAMES("Include field names even for array elements"),

    /**
     * Omit field names for array elements.
     */
    OMIT_ARRAY_FIELD_NAMES("Omit field names for array elements");

    private final String description;

    ArrayFieldNameMode(String description) {
        this.description = description;
    }

    /**
     * Gets the human-readable description of this array naming mode.
     * 
     * @return a description suitable for UI display
     */
    public String getDescription() {
        return description;
    }

    /**
     * Checks if this mode includes field names for array elements.
     * 
     * @return true if array elements should include their field names
     */
    public boolean shouldUseArrayFieldNames() {
        // Every value other than INCLUDE_ARRAY_FIELD_NAMES returns false.
        return this == ArrayFieldNameMode.INCLUDE_ARRAY_FIELD_NAMES;
    }
}
