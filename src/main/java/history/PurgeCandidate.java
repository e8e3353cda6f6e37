/*
 * Pairs one HistoryEntry with the database and table names it came from, so HistoryCleaner can
 * queue it by age and later purge it.
 */
package history;

import t3.history.store.model.HistoryEntry;

class PurgeCandidate {
    String databaseName;
    String tableName;
    HistoryEntry entry;

    public PurgeCandidate(String databaseName, String tableName, HistoryEntry entry) {
        this.databaseName = databaseName;
        this.tableName = tableName;
        this.entry = entry;
    }

}
