/*
 * Wraps a set of document ids with add, remove, lookup, size and iteration, built either empty or
 * around a caller's set.
 */
package app.restore.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wrapper around a set of DocumentIds implementing iterable and
 * simple set functionality
 */
public class IdSet implements Iterable<DocumentId> {

    private final Set<DocumentId> ids;

    private IdSet(Set<DocumentId> ids) {
        this.ids = ids;
    }

    private IdSet() {
        // A HashSet is used, so lookups rely on DocumentId's equals and hashCode, which compare
        // ids by their string form.
        this.ids = new HashSet<>();
    }

    public void add(DocumentId id) {
        ids.add(id);
    }

    public boolean remove(DocumentId id) {
        return ids.remove(id);
    }

    public boolean contains(DocumentId id) {
        return ids.contains(id);
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public int size() {
        return ids.size();
    }

    @Override
    public Iterator<DocumentId> iterator() {
        return ids.iterator();
    }

    /**
     * The given set is kept as is, not copied, so changes made through the wrapper or the source
     * show in both.
     */
    public static IdSet wrap(Set<DocumentId> source) {
        return new IdSet(source);
    }

    public static IdSet create() {
        return new IdSet();
    }
}
