/*
 * Splits a total width between two columns, each result clamped to at least 1; when both flags are
 * set it returns a copy of the 30/70 default weights instead.
 */
package app.searchindex.ui;

/** Computes two column widths, falling back to default weights when both columns are fixed. */
final class ColumnWeights {

    private static final int[] DEFAULT_WEIGHTS = {30, 70};

    private final boolean firstFixed;
    private final boolean secondFixed;

    ColumnWeights(final boolean firstFixed, final boolean secondFixed) {
        this.firstFixed = firstFixed;
        this.secondFixed = secondFixed;
    }

    boolean bothFixed() {
        return firstFixed && secondFixed;
    }

    int[] computeWidths(final int first, final int second, final int total) {
        if (bothFixed()) {
            return DEFAULT_WEIGHTS.clone();
        }
        if (firstFixed) {
            // With the first flag set, the second keeps its width and the first gets the rest:
            // second=200, total=500 gives {300, 200}, and total=150 gives {1, 200}.
            return new int[] {atLeastOne(total - second), atLeastOne(second)};
        }
        return new int[] {atLeastOne(first), atLeastOne(total - first)};
    }

    private static int atLeastOne(final int value) {
        return Math.max(value, 1);
    }
}
