/*
 * Sort order for the restricted tree. Restrictable items sort by name, and tree nodes in
 * insertion-order mode sort by a per-class level offset. Everything else falls back to the default
 * ViewerComparator ordering.
 */
package app.eldanex.gui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

import t3.utils.connlist.ColorableItem;

class ItemViewerComparator extends ViewerComparator {
    final RestrictedTreeViewer owner;


    ItemViewerComparator(RestrictedTreeViewer owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        if (RestrictedTreeViewer.isRestrictable(e1) && RestrictedTreeViewer.isRestrictable(e2)) {
            return compareItems((ColorableItem) e1, (ColorableItem) e2);
        }
        else if (SortMode.INSERTION_ORDER == owner.sortMode &&
            RestrictedTreeViewer.isBothTreeNodes(e1, e2))
        {
            // Category difference; for example, offsets 1 and 3 give -2, which places e1 first.
            return category(e1) - category(e2);
        }
        else {
            return super.compare(viewer, e1, e2);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int category(Object element) {
        // The lookup uses the exact runtime class, so a subclass missing from levelOffsets gets
        // the default category.
        Integer offset = RestrictedTreeViewer.levelOffsets.get(element.getClass());
        return (null == offset) ? super.category(element) : offset;
    }

    /**
     * Compares two colorable items by their names.
     *
     * @param e1 the first item
     * @param e2 the second item
     */
    private int compareItems(ColorableItem e1, ColorableItem e2) {
        // Names are compared with the viewer comparator's own string comparator.
        return this.getComparator().compare(e1.getName(), e2.getName());
    }
}
