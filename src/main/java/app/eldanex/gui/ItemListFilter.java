/*
 * Turns a tree selection array into a typed list of nodes for menu actions. Every method returns
 * an empty list for null or empty input, when selector.hasPending(data) is false, or when any
 * element is not of the expected type. The four unlocked filters also drop locked nodes, while
 * filterConnections keeps every DatabaseNode.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.ViewNode;

/**
 * Helper class for querying the tree for object selections.
 */
final class ItemListFilter {

    private final ServiceLocator selector;

    ItemListFilter(ServiceLocator selector) {
        this.selector = selector;
    }

    /**
     * Null elements are skipped, and the type test is exact class equality, so a subclass of
     * CollectionNode empties the result. Example: [collection A unlocked, null, collection B
     * locked] gives [A].
     */
    List<CollectionNode> filterUnlockedCollections(Object[] data) {
        List<CollectionNode> result = new ArrayList<>();
        if (data == null || data.length == 0) {
            return Collections.emptyList();
        }

        if (!this.selector.hasPending(data)) {
            return Collections.emptyList();
        }

        for (Object obj : data) {
            if (obj == null) {
                continue;
            }

            Class<?> cls = obj.getClass();
            if (!cls.equals(CollectionNode.class)) {
                return Collections.emptyList();
            }
            CollectionNode item = (CollectionNode) obj;
            if (!item.isLocked()) {
                result.add(item);
            }
        }

        return result;
    }

    List<ViewNode> filterUnlockedViews(Object[] data) {
        List<ViewNode> result = new ArrayList<>();
        if (data == null || data.length == 0) {
            return Collections.emptyList();
        }

        if (!this.selector.hasPending(data)) {
            return Collections.emptyList();
        }

        for (Object obj : data) {
            // Unlike the collection filter, a null element fails instanceof and empties the whole
            // result; subclasses of ViewNode are accepted.
            if (!(obj instanceof ViewNode)) {
                return Collections.emptyList();
            }

            ViewNode item = (ViewNode) obj;
            if (!item.isLocked()) {
                result.add(item);
            }
        }

        return result;
    }

    List<InfoLabelItem> filterUnlockedInfoItems(Object[] data) {
        List<InfoLabelItem> result = new ArrayList<>();
        if (data == null || data.length == 0) {
            return Collections.emptyList();
        }

        if (!this.selector.hasPending(data)) {
            return Collections.emptyList();
        }

        for (Object obj : data) {
            if (!(obj instanceof InfoLabelItem)) {
                return Collections.emptyList();
            }

            InfoLabelItem item = (InfoLabelItem) obj;
            if (!item.isLocked()) {
                result.add(item);
            }
        }

        return result;
    }

    List<IndexNode> filterUnlockedIndexes(Object[] data) {
        List<IndexNode> result = new ArrayList<>();
        if (data == null || data.length == 0) {
            return Collections.emptyList();
        }

        if (!this.selector.hasPending(data)) {
            return Collections.emptyList();
        }

        for (Object obj : data) {
            if (!(obj instanceof IndexNode)) {
                return Collections.emptyList();
            }
            var idx = (IndexNode) obj;
            if (!idx.isLocked()) {
                result.add(idx);
            }
        }

        return result;
    }

    /**
     * Accepts every DatabaseNode whether locked or not; one element of another type, or null,
     * gives an empty list.
     */
    List<DatabaseNode> filterConnections(Object[] data) {
        if (data == null || data.length == 0) {
            return Collections.emptyList();
        }

        if (!this.selector.hasPending(data)) {
            return Collections.emptyList();
        }

        List<DatabaseNode> result = new ArrayList<>();
        for (Object obj : data) {
            if (!(obj instanceof DatabaseNode)) {
                return Collections.emptyList();
            }

            result.add((DatabaseNode) obj);
        }

        return result;
    }
}
