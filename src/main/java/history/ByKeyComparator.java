/*
 * Orders DiffRows by the text of their source value followed by their target value, for
 * HistoryCache.sortedEntries.
 */
package history;

import java.util.Comparator;

import eldanex.compare.row.DiffRow;

class ByKeyComparator implements Comparator {

    final HistoryCache cache;

    ByKeyComparator(HistoryCache cache) {
        this.cache = cache;
    }

    public int compareKeys(final DiffRow k1, final DiffRow k2) {
        // A null value counts as empty text, so source "a" with target "b" and source null with
        // target "ab" both give "ab" and compare equal.
        String key1 = (k1.getSourceValue() == null ? "" : k1.getSourceValue().toString()) + (k1.getTargetValue() == null ? "" : k1.getTargetValue().toString());
        String key2 = (k2.getSourceValue() == null ? "" : k2.getSourceValue().toString()) + (k2.getTargetValue() == null ? "" : k2.getTargetValue().toString());
        return key1.compareTo(key2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: any object that is not a DiffRow fails with ClassCastException.
        return compareKeys((DiffRow) o1, (DiffRow) o2);
    }
}
