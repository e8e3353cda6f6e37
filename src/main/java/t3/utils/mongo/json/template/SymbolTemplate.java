package t3.utils.mongo.json.template;

/**
 * Represents the formatting structure for MongoDB BSON Symbol values in JSON output.
 * 
 * <p>An immutable value class that encapsulates how Symbol objects should be formatted
 * when converting MongoDB documents to JSON. It defines the prefix and suffix strings
 * that wrap the symbol value.</p>
 * 
 * <p>Available formatting styles:</p>
 * <ul>
 *   <li><b>Quoted format</b>: {@code "value"}</li>
 *   <li><b>Symbol format</b>: {@code Symbol("value")}</li>
 *   <li><b>Symbol format without quotes</b>: {@code Symbol(value)}</li>
 *   <li><b>Custom format</b>: User-defined prefix and suffix</li>
 * </ul>
 * 
 * <p>This class is immutable and thread-safe.</p>
 */
public class SymbolTemplate {

    private final String prefix;
    private final String suffix;

    private SymbolTemplate(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Creates a template for quoted Symbol style: {@code Symbol("...")}.
     * 
     * @return a new SymbolTemplate with quoted Symbol formatting
    */
    public static SymbolTemplate createQuotedSymbol() {
        // The quotes sit in the template itself, so the writer puts the escaped value inside them:
        // Symbol("abc").
        return new SymbolTemplate("Symbol(\"", "\")");
    }
    
    /**
     * Creates a template for Symbol function style: {@code Symbol(value)}.
     * 
     * @return a new SymbolTemplate with Symbol function formatting
     */
    public static SymbolTemplate createSymbol() {
        // The default SymbolWriter template; without quotes the value abc is written as
        // Symbol(abc).
        return new SymbolTemplate("Symbol(", ")");
    }

    /**
     * Creates a template for standard quoted string format: {@code "value"}.
     * 
     * @return a new SymbolTemplate with quoted string formatting
     */
    public static SymbolTemplate createQuoted() {
        // With these quotes the escaped value abc is written as "abc".
        return new SymbolTemplate("\"", "\"");
    }

    /**
     * Creates a custom template with specified prefix and suffix strings.
     * 
     * @param prefix the text to place before the symbol value
     * @param suffix the text to place after the symbol value
     * @return a new SymbolTemplate with the specified format
     */
    public static SymbolTemplate create(String prefix, String suffix) {
        // Prefix and suffix are stored unchecked; quoting is up to the caller because the writer
        // only escapes the value.
        return new SymbolTemplate(prefix, suffix);
    }

    /**
     * Gets the prefix text that precedes the symbol value.
     * 
     * @return the prefix string (e.g., {@code Symbol("} or {@code "})
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Gets the suffix text that follows the symbol value.
     * 
     * @return the suffix string (e.g., {@code ")} or {@code "})
     */
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String toString() {
        // The label in this text differs from the class name.
        return String.format("SymbolFormatTemplate{prefix='%s', suffix='%s'}", prefix, suffix);
    }
    
}
