package app.docs.compare.tree;

/**
 * A table of compared rows that follows the field filters of its comparison view.
 */
public interface TargetTableModel extends FilterTarget {
}
