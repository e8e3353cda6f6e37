/*
 * A HistoryCache that stores nothing: setters are ignored, getters return new empty collections or
 * null, and isEmpty is always true. The null config is never read, since rebuildEntries is
 * overridden to do nothing.
 */
package history;

import java.util.ArrayList;
import java.util.List;

import eldanex.compare.row.DiffRow;
import app.restore.model.IdSet;
import t3.history.store.model.PurgeInfo;

public class NullHistoryCache extends HistoryCache {

    public NullHistoryCache() {
        super(null);
    }

    @Override
    public void setRecords(IdSet records) {
    }

    @Override
    public IdSet getRecords() {
        // A fresh set each call, so changes made by a caller are not kept.
        return IdSet.create();
    }

    @Override
    public List getPending() {
        return new ArrayList<>();
    }

    @Override
    public void setPending(List pending) {
    }

    @Override
    public List<DiffRow> sortedEntries() {
        return new ArrayList<>();
    }

    @Override
    public void rebuildEntries() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void setPurger(PurgeInfo purger) {
    }

    @Override
    public PurgeInfo getPurger() {
        return null;
    }

}
