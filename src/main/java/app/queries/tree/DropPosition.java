/*
 * Where a drop lands: before, on, after, or first child.
 */
package app.queries.tree;

public enum DropPosition {
    BEFORE, ON, AFTER, AS_FIRST_CHILD
}
