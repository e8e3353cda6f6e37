/*
 * Lists the kinds of change a document edit can make, from fields to elements.
 */
package app.utils.docsview;

public enum ChangeKind {
    FIELD_REMOVED,
    VALUE_EDITED,
    FIELD_RENAMED,
    KEY_ADDED,
    NEW_VALUE_ADDED,
    ELEMENT_REMOVED,
    ELEMENT_ADDED
}
