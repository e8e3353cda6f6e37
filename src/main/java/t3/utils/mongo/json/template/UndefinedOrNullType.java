package t3.utils.mongo.json.template;

/**
 * Represents the formatting style for JavaScript {@code undefined} and {@code null} values in JSON output.
 * 
 * <p>This enum defines how undefined/null values should be represented when converting
 * MongoDB documents to JSON.</p>
 */
public enum UndefinedOrNullType {
    /**
     * Represents JavaScript undefined values as the string "undefined".
     */
    UNDEFINED("undefined"),

    /**
     * Represents null values as the string "null".
     */
    NULL("null");

    private final String representation;

    UndefinedOrNullType(String representation) {
        this.representation = representation;
    }

    /**
     * Gets the string representation of this type in the output.
     * 
     * @return "undefined" or "null" depending on the enum value
     */
    public String getRepresentation() {
        return representation;
    }

    /**
     * Parses a string representation back to an enum value.
     * 
     * @param representation the string to parse ("undefined" or "null")
     * @return the matching UndefinedOrNullType, or UNDEFINED if no match
     */
    public static UndefinedOrNullType fromString(String representation) {
        // The match is exact and case-sensitive: "NULL" or " null" fall through to the default.
        for (UndefinedOrNullType type : values()) {
            // A null argument matches no constant, because equals is called on the constant's own
            // string.
            if (type.representation.equals(representation)) {
                return type;
            }
        }
        // Default to UNDEFINED if no match found
        return UNDEFINED;
    }

}
