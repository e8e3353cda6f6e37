package t3.utils.mongo.json.template;

/**
 * Represents formatting configuration for MongoDB Timestamp BSON types.
 * 
 * <p>An immutable value class that encapsulates how Timestamp objects should
 * be formatted in the output. It defines:</p>
 * <ul>
 *   <li><b>prefix</b> - The text that appears before the timestamp value</li>
 *   <li><b>suffix</b> - The text that appears after the timestamp value</li>
 *   <li><b>transformation</b> - Whether to transform timestamps to DateTime format</li>
 * </ul>
 * 
 * <p>Factory methods provide common timestamp formats:</p>
 * <ul>
 *   <li>{@link #createTimestamp()} - Creates format: {@code Timestamp(value)}</li>
 *   <li>{@link #createTimestampObject()} - Creates format: {@code Timestamp({ t: value })}</li>
 *   <li>{@link #createTimestampDocument()} - Creates format: {@code { "$timestamp" : { "t" : value } }}</li>
 *   <li>{@link #createDateTime()} - Creates format: {@code "value"} with timestamp-to-datetime transformation</li>
 * </ul>
 * 
 * <p>The {@code transformation} field controls whether timestamps should be converted
 * to DateTime format. When set to {@link TimestampMode#TRANSFORM_TO_DATETIME}, timestamps are
 * transformed. When set to {@link TimestampMode#KEEP_AS_TIMESTAMP}, timestamps are preserved as-is.</p>
 * 
 * <p>This class is immutable and thread-safe.</p>
 * 
 * @see TimestampMode
 */
public class TimestampTemplate {

    /**
     * Prefix and suffix are joined around the value with no separator, so any spacing or quoting
     * has to be part of them.
     */
    private final String prefix;
    private final String suffix;
    private final TimestampMode transformation;

    private TimestampTemplate(String prefix, String suffix, TimestampMode transformation) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.transformation = transformation;
    }

    /**
     * Creates a template for functional Timestamp format without transformation.
     * 
     * <p>Produces: {@code Timestamp(value)}</p>
     * 
     * @return a new TimestampTemplate instance
     */
    public static TimestampTemplate createTimestamp() {
        // For a value of 5 this writes Timestamp(5).
        return new TimestampTemplate("Timestamp(", ")", TimestampMode.KEEP_AS_TIMESTAMP);
    }

    /**
     * Creates a template for Timestamp object format without transformation.
     * 
     * <p>Produces: {@code Timestamp({ t: value })}</p>
     * 
     * @return a new TimestampTemplate instance
     */
    public static TimestampTemplate createTimestampObject() {
        return new TimestampTemplate("Timestamp({ t: ", " })", TimestampMode.KEEP_AS_TIMESTAMP);
    }

    /**
     * Creates a template for Timestamp document format without transformation.
     * 
     * <p>Produces: {@code { "$timestamp" : { "t" : value } }}</p>
     * 
     * @return a new TimestampTemplate instance
     */
    public static TimestampTemplate createTimestampDocument() {
        // For a value of 5 this writes { "$timestamp" : { "t" : 5 } }.
        return new TimestampTemplate("{ \"$timestamp\" : { \"t\" : ", " } }", TimestampMode.KEEP_AS_TIMESTAMP);
    }

    /**
     * Creates a template for DateTime format with timestamp transformation.
     * 
     * <p>Produces: {@code "value"}, paired with {@link TimestampMode#TRANSFORM_TO_DATETIME}.</p>
     * 
     * @return a new TimestampTemplate instance with timestamp-to-datetime transformation
     */
    public static TimestampTemplate createDateTime() {
        // This is the only factory that sets TRANSFORM_TO_DATETIME; the quotes wrap the
        // transformed value.
        return new TimestampTemplate("\"", "\"", TimestampMode.TRANSFORM_TO_DATETIME);
    }

    /**
     * Creates a custom timestamp formatting configuration.
     * 
     * @param prefix the text to place before the timestamp value
     * @param suffix the text to place after the timestamp value
     * @param transformation whether to transform timestamps to DateTime format
     * @return a new TimestampTemplate with the specified configuration
     */
    public static TimestampTemplate create(String prefix, String suffix, TimestampMode transformation) {
        // No argument is checked, so null prefix, suffix or mode are stored as given; a null mode
        // makes shouldTransform return false.
        return new TimestampTemplate(prefix, suffix, transformation);
    }

    /**
     * Gets the prefix text that precedes the timestamp value.
     * 
     * @return the prefix string (e.g., "Timestamp(" or "\"")
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Gets the suffix text that follows the timestamp value.
     * 
     * @return the suffix string (e.g., ")" or "\"")
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Gets the transformation mode for this timestamp template.
     * 
     * @return the TimestampMode enum value indicating whether transformation is enabled
     */
    public TimestampMode getTransformation() {
        return transformation;
    }

    /**
     * Convenience method to check if transformation should occur.
     * 
     * @return true if timestamps should be transformed to DateTime format
     */
    public boolean shouldTransform() {
        // Matches TimestampMode.shouldTransform and gives the same answer for the stored mode.
        return transformation == TimestampMode.TRANSFORM_TO_DATETIME;
    }

    @Override
    public String toString() {
        // The label in this text differs from the class name, so searches for it in logs need the
        // label shown here.
        return String.format("TimestampFormatTemplate{prefix='%s', suffix='%s', transformation=%s}", 
                prefix, suffix, transformation);
    }
}
