package app.utils.docsview;

import java.util.Arrays;

import org.eclipse.jface.text.IRegion;

/**
 * Immutable set of disjoint {@code [begin, end)} ranges, encoding each range in a single long
 * (high 32 bits = begin, low 32 bits = length). A range's end is {@code begin + length} and is
 * never stored separately; callers use {@link #startOf(long)} and {@link #endOf(long)}.
 */
final class RegionSet {

    /**
     * Shared instance with no ranges.
     */
    static final RegionSet EMPTY = new RegionSet(new long[0]);

    private static final int INT_BITS = 32;
    /**
     * Low 32 bits: 2^32 - 1.
     */
    private static final long INT_MASK = 4_294_967_295L;

    private final long[] ranges;

    /**
     * Ranges must be sorted, disjoint and packed; the array is stored as given.
     */
    RegionSet(long[] ranges) {
        this.ranges = ranges;
    }

    static RangeBuilder builder() {
        return new RangeBuilder();
    }

    boolean isEmpty() {
        return ranges.length == 0;
    }

    /**
     * Visits every range that overlaps {@code region}, clipped to it. Runs in O(log n + k) for a
     * region containing k ranges.
     *
     * @param region the visible window, as character offsets
     * @param consumer invoked with each clipped {@code [begin, end)} range, in ascending order
     */
    void forEachOverlap(IRegion region, RangeVisitor consumer) {
        // A null or empty region visits nothing.
        if (region == null || region.getLength() <= 0) {
            return;
        }
        long queryBegin = region.getOffset();
        long queryEnd = queryBegin + region.getLength();
        for (int i = findFirstOverlap(queryBegin); i < ranges.length; i++) {
            long rangeBegin = startOf(ranges[i]);
            // Ranges are sorted by start, so the first one starting at or after the query end
            // stops the walk.
            if (rangeBegin >= queryEnd) {
                return;
            }
            // Example: range [5,20) with query [10,15) is visited as (10,15).
            consumer.visit(
                    (int) Math.max(rangeBegin, queryBegin),
                    (int) Math.min(endOf(ranges[i]), queryEnd));
        }
    }

    /**
     * Binary-searches for the first range whose exclusive end exceeds {@code queryBegin}; that
     * range is the first possible overlap. Ranges are disjoint and ordered, so their ends ascend.
     */
    private int findFirstOverlap(long queryBegin) {
        int low = 0;
        int high = ranges.length;
        while (low < high) {
            // Unsigned shift avoids overflow when adding low and high.
            int mid = (low + high) >>> 1;
            if (endOf(ranges[mid]) > queryBegin) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        // Returns ranges.length when no range ends after queryBegin.
        return low;
    }

    static long startOf(long range) {
        // Unsigned shift keeps the start non-negative, e.g. (7L << 32) | 3 gives start 7.
        return range >>> INT_BITS;
    }

    static long endOf(long range) {
        // Start plus length: (7L << 32) | 3 gives end 10.
        return startOf(range) + (range & INT_MASK);
    }

    @Override
    public boolean equals(Object other) {
        return this == other ||
                (other instanceof RegionSet
                        && Arrays.equals(ranges, ((RegionSet) other).ranges));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ranges);
    }
}
