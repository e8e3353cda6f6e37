package t3.utils.mongo.json.template;

/**
 * Represents the formatting structure for ISODate objects in MongoDB BSON JSON output.
 * 
 * <p>An immutable value class that encapsulates how ISODate values should be formatted
 * when converting MongoDB documents to JSON. It defines the prefix and suffix strings
 * that wrap the date value.</p>
 * 
 * <p>Typical use: {@code ISODate("...")} where:</p>
 * <ul>
 *   <li>prefix = {@code ISODate("}</li>
 *   <li>the date value is inserted between</li>
 *   <li>suffix = {@code ")}</li>
 * </ul>
 * 
 * <p>This class is immutable and thread-safe.</p>
 */
public class IsoDateTemplate {

    private final String prefix;
    private final String suffix;

    private IsoDateTemplate(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Creates a template for ISODate in the format: {@code ISODate("...")}.
     * 
     * @return a new IsoDateTemplate with ISODate formatting
     */
    public static IsoDateTemplate createIsoDate() {
        // For the value 2020-01-01T00:00:00Z this writes ISODate("2020-01-01T00:00:00Z").
        return new IsoDateTemplate("ISODate(\"", "\")");
    }

    /**
     * Creates a custom template with specified prefix and suffix strings.
     * 
     * @param prefix the text to place before the date value
     * @param suffix the text to place after the date value
     * @return a new IsoDateTemplate with the specified format
     */
    public static IsoDateTemplate create(String prefix, String suffix) {
        // Prefix and suffix are stored unchecked, so nulls come through to the writer as given.
        return new IsoDateTemplate(prefix, suffix);
    }

    /**
     * Gets the prefix text that precedes the date value.
     * 
     * @return the prefix string (e.g., {@code ISODate("})
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Gets the suffix text that follows the date value.
     * 
     * @return the suffix string (e.g., {@code ")})
     */
    public String getSuffix() {
        return suffix;
    }
    
    @Override
    public String toString() {
        // The label in this text differs from the class name.
        return String.format("DateFormatTemplate{prefix='%s', suffix='%s'}", prefix, suffix);
    }

}
