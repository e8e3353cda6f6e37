package t3.history.model;

import java.util.List;

import t3.history.action.RestoreOptions;
import t3.history.query.store.impl.DatabaseStore;

/**
 * A history entry begun for a write: where it is stored and the _id values of the documents kept.
 */
public final class HistoryItem {

    /**
     * Package-private constructor, so items come only from the model package, where
     * HistoryRecorder.begin creates them.
     */
    private final DatabaseStore store;
    private final RestoreOptions entry;
    /**
     * _id values in the order the documents were found; empty when the query matched nothing.
     */
    private final List<Object> ids;

    HistoryItem(DatabaseStore store, RestoreOptions entry, List<Object> ids) {
        this.store = store;
        this.entry = entry;
        this.ids = ids;
    }

    public DatabaseStore getStore() {
        return store;
    }

    public RestoreOptions getEntry() {
        return entry;
    }

    public List<Object> getIds() {
        return ids;
    }
}
