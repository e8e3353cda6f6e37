/*
 * Query kinds, each carrying the prefix that DocsViewSettings puts at the start of its keys.
 */
package app.utils.docsview;

public enum DocsQueryType {

    DEFAULT(""),
    INTELLISHELL,
    MAP_REDUCE,
    AGGREGATION,
    SQL_QUERY,
    EXPORT;

    private DocsQueryType() {
        // The prefix is the constant's name plus a colon, so MAP_REDUCE gives "MAP_REDUCE:".
        this.prefix = this.toString() + ":";
    }

    private DocsQueryType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    private String prefix;
}
