/*
 * Pairs an int sort key with an index and orders pairs by ascending key; comparison ignores the
 * index.
 */
package app.utils;

public class OrderedPair implements Comparable {

    public int sortKey;
    public int index;

    public OrderedPair(int sortKey, int index) {
        this.sortKey = sortKey;
        this.index = index;
    }

    public int compareBySortKey(OrderedPair orderedPair) {
        return this.sortKey - orderedPair.sortKey;
    }

    @Override
    public int compareTo(Object o) {
        // Comparing with anything other than an OrderedPair throws ClassCastException.
        return compareBySortKey((OrderedPair) o);
    }
}
