package app.eldanex.gui;

/**
 * Immutable decoration object around a raw {@code Object[]} selection.
 *
 * <p>Encapsulates type-based filtering and content queries so that consumers
 * never need to cast the raw array themselves.</p>
 */
public final class Selection {

    /**
     * Shared by every empty or null input, so equal empty selections are the same object.
     */
    private static final Selection EMPTY = new Selection(java.util.List.of());

    private final java.util.List<Object> items;

    private Selection(final java.util.List<Object> items) {
        this.items = items;
    }

    /** Returns a selection wrapping the given raw array (never {@code null}). */
    public static Selection of(final Object[] raw) {
        // A null array is treated as an empty selection rather than failing.
        if (raw == null || raw.length == 0)
            return EMPTY;
        final java.util.ArrayList<Object> list = new java.util.ArrayList<>(raw.length);
        // Copies the elements, so later changes to the caller's array do not change this
        // selection.
        java.util.Collections.addAll(list, raw);
        return new Selection(java.util.Collections.unmodifiableList(list));
    }

    /* ------------------------------------------------------------------ */
    /*  Basic accessors                                                    */
    /* ------------------------------------------------------------------ */

    /** Is the selection empty? */
    public boolean isEmpty() { return items.isEmpty(); }

    /** Unmodifiable view of the raw elements. */
    public java.util.List<Object> items() { return items; }

    /** Number of selected items. */
    public int size() { return items.size(); }

    /* ------------------------------------------------------------------ */
    /*  Type-based queries                                                 */
    /* ------------------------------------------------------------------ */

    public <T> java.util.List<T> filterByType(final Class<T> type) {
        // Returns an unmodifiable list in selection order; it is empty when no item matches.
        return items.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Every selected item is an instance of {@code type}? */
    public boolean allOfType(final Class<?> type) {
        // True for an empty selection, since allMatch on no elements is true.
        return items.stream().allMatch(type::isInstance);
    }

    /** The parents of the selected items of {@code type}, in selection order. */
    public java.util.List<Object> parentsOf(final Class<?> type) {
        return items.stream().filter(type::isInstance)
                .map(x -> (Object) ((t3.utils.connlist.ColorableItem) x).getParent()).toList();
    }

    /** Exactly one item, an instance of {@code type}? */
    public boolean isSingleOfType(final Class<?> type) {
        return items.size() == 1 && type.isInstance(items.get(0));
    }

    /* ------------------------------------------------------------------ */
    /*  Batch analysis                                                     */
    /* ------------------------------------------------------------------ */

    /**
     * {@code true} if all {@link t3.utils.connlist.ColorableItem}s belong to the
     * same server connection (or there are none).
     */
    public boolean hasSingleConnection() {
        return items.stream()
                .filter(t3.utils.connlist.ColorableItem.class::isInstance)
                .map(x -> ((t3.utils.connlist.ColorableItem) x).getConnection())
                .distinct()
                .count() <= 1;
    }

    /**
     * {@code true} if all {@link t3.utils.connlist.ObjectNode}s belong to the
     * same collection (or there are none).
     */
    public boolean hasSingleCollection() {
        return items.stream()
                .filter(t3.utils.connlist.ObjectNode.class::isInstance)
                .map(x -> ((t3.utils.connlist.ObjectNode) x).getCollection())
                .distinct()
                .count() <= 1;
    }

    /** Convenience: single connection + single collection. */
    public boolean hasSingleConnectionAndCollection() {
        return hasSingleConnection() && hasSingleCollection();
    }
}
