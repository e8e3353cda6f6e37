/*
 * Names the three scopes an edit can target; declaration order sets each constant's ordinal.
 */
package t3.utils.docsview.edit;

public enum EditScope {
    SEARCH_QUERY,
    ALL,
    SELECTION
}
