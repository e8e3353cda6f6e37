/*
 * Callbacks that a run's result target receives: failure, finish with a follow-up callback,
 * completion with a results cursor, the preprocessing time and the settings used, and switching a
 * run mode's control on or off.
 */
package t3.eldanex.gui.query;

import com.mongodb.client.MongoCursor;

import java.time.Duration;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;
import t3.utils.mongo.aggregation.RunSettings;

public interface AggregationResultHandler {
    void onRunFailed(MongoServerConnection connection, RunMode mode);
    void onRunFinished(MongoServerConnection connection, RunMode mode, Runnable callback);
    void onRunCompleted(MongoServerConnection connection, MongoCursor<Document> results, Duration preprocessDuration, RunSettings primarySettings,
            RunSettings secondarySettings, RunMode mode);
    void setRunState(RunMode mode, boolean enabled);
}
