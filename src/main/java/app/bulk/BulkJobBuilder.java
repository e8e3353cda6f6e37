/*
 * Collects the connection, restore options, database pair, action and upsert flag, then builds a
 * starting context with no filter, an empty id list, zero offset and limit, and a batch cap of -1.
 */
package app.bulk;

import java.util.ArrayList;

import t3.compare.row.CompareRowBase;
import t3.history.action.ActionType;
import t3.history.action.RestoreOptions;
import app.utils.connman.MongoServerConnection;

public class BulkJobBuilder {
    private MongoServerConnection connection;
    private RestoreOptions target;
    private CompareRowBase database;
    private ActionType action;
    private boolean upsert;
    
    public BulkJobBuilder withConnection(MongoServerConnection target) {
        this.connection = target;
        return this;
    }

    public BulkJobBuilder withTarget(RestoreOptions source) {
        this.target = source;
        return this;
    }
    
    public BulkJobBuilder withDatabase(CompareRowBase row) {
        this.database = row;
        return this;
    }
        
    public BulkJobBuilder withAction(ActionType action) {
        this.action = action;
        return this;
    }
    
    public BulkJobBuilder withUpsert(boolean upsert) {
        this.upsert = upsert;
        return this;
    }
    
    /**
     * Each call yields a new context, and BulkJob adds the filter later. The built future is
     * already complete, so results reach callers only after withFuture replaces it.
     */
    public BulkJobContext build() {
        return new BulkJobContext(
                connection, target, null, 
                database, new ArrayList(), action, 
                0, 0, -1, upsert);
    }
}
