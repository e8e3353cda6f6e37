/*
 * Callback for one range, given its start offset and exclusive end offset.
 */
package app.utils.docsview;

@FunctionalInterface
interface RangeVisitor {
    void visit(int rangeOffset, int rangeOffsetEnd);
}
