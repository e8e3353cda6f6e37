package t3.compare.row;

import t3.datacompare.model.CompareSide;

/**
 * A pair of collections compared with each other: the source (left) and the target (right).
 */
public class CompareRowBase {

    private final CompareSide source;
    private final CompareSide target;

    /**
     * Neither side is checked for null.
     */
    public CompareRowBase(CompareSide source, CompareSide target) {
        this.source = source;
        this.target = target;
    }

    public CompareSide getSource() {
        return source;
    }

    public CompareSide getTarget() {
        return target;
    }

    /**
     * getLeft and getSourceLabel return the same source as getSource, and getRight and
     * getTargetLabel the same target.
     */
    public CompareSide getLeft() {
        return source;
    }

    public CompareSide getRight() {
        return target;
    }

    public CompareSide getSourceLabel() {
        return source;
    }

    public CompareSide getTargetLabel() {
        return target;
    }
}
