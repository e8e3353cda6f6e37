/*
 * Carries the change log and per-document stats from an operation's execute back to
 * BaseOperation.run.
 */
package app.bulk.ops;

import history.HistoryCache;
import app.restore.model.DocumentPairCache;

class OperationResult {
    final HistoryCache changeLog;
    final DocumentPairCache stats;
    
    public OperationResult(HistoryCache changeLog, DocumentPairCache stats) {
        this.changeLog = changeLog;
        this.stats = stats;
    }
}
