/*
 * An immutable description of one write for the history recorder, filled only from a
 * HistoryRecordBuilder. The recorder reads the package-private fields directly. The query picks
 * the documents kept before the write, and multi decides whether one match or all matches are
 * kept. The operation chooses update or delete handling, and readOnly turns recording off.
 */
package t3.history.model;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;

/**
 * A write about to be made on a collection, described for its history: the documents it picks
 * (query) and what it does to them.
 */
public final class HistoryRecord {

    final MongoServerConnection connection;
    final String database;
    final String collection;
    final HistoryOperation operation;
    final QueryScope scope;
    final Document query;
    final Document update;
    final boolean upsert;
    final boolean readOnly;
    final boolean verbose;
    final boolean multi;

    /**
     * Copies every builder field once, so later builder changes do not reach this record; the
     * Document objects themselves are shared by reference, not copied.
     */
    HistoryRecord(HistoryRecordBuilder b) {
        this.connection = b.connection;
        this.database = b.database;
        this.collection = b.collection;
        this.operation = b.operation;
        this.scope = b.scope;
        this.query = b.query;
        this.update = b.update;
        this.upsert = b.upsert;
        this.readOnly = b.readOnly;
        this.verbose = b.verbose;
        this.multi = b.multi;
    }

    public MongoServerConnection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public HistoryOperation getOperation() {
        return operation;
    }

    public QueryScope getScope() {
        return scope;
    }

    public Document getQuery() {
        return query;
    }

    public Document getUpdate() {
        return update;
    }

    public boolean isUpsert() {
        return upsert;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isMulti() {
        return multi;
    }
}
