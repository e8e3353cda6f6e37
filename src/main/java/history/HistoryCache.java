/*
 * Keeps the ids of one history selection and derives one DiffRow per id; it also holds a pending
 * list and a PurgeInfo for its users. setRecords does not refresh the rows, so callers call
 * rebuildEntries after changing records and read the rows through sortedEntries.
 */
package history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import t3.compare.row.CompareRowBase;
import eldanex.compare.row.DiffRow;
import app.restore.model.DocumentId;
import app.restore.model.IdSet;
import t3.history.store.model.PurgeInfo;
import t3.utils.document.DiffType;

public class HistoryCache {

    private final CompareRowBase config;
    private final List<DiffRow> entries = new ArrayList<>();
    private List pending = new LinkedList<>();
    private IdSet records = IdSet.create();
    private PurgeInfo purger;

    public HistoryCache(CompareRowBase config) {
        this.config = config;
    }

    public void setRecords(IdSet records) {
        this.records = records;
    }

    public IdSet getRecords() {
        return records;
    }

    public List getPending() {
        return pending;
    }

    public void setPending(List pending) {
        this.pending = pending;
    }

    /**
     * Returns a sorted copy, so the internal list keeps its insertion order.
     */
    public List<DiffRow> sortedEntries() {
        List<DiffRow> all = new ArrayList<>(entries.size());
        all.addAll(entries);
        Collections.sort(all, new ByKeyComparator(this));
        return all;
    }

    public void rebuildEntries() {
        entries.clear();
        for (DocumentId rd : records) {
            // Each row is DIFFERING with the id as both its source and target value, so
            // ByKeyComparator sorts by the id's text written twice.
            entries.add(new DiffRow(DiffType.DIFFERING, config.getSourceLabel(), config.getTargetLabel(), rd.getId(), rd.getId()));
        }
    }

    /**
     * Checks records, not entries, and treats null records as empty.
     */
    public boolean isEmpty() {
        return records == null || records.isEmpty();
    }

    public void setPurger(PurgeInfo purger) {
        this.purger = purger;
    }

    public PurgeInfo getPurger() {
        return purger;
    }

}
