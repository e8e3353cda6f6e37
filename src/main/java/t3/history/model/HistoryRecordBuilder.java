/*
 * Collects the parts of a HistoryRecord through chained setters that each return the builder;
 * build hands the builder to the record's constructor. Unset fields keep their defaults: scope
 * SomeQuery, an empty query, a null update and false for every flag. So a write counts as
 * single-document unless multi is set.
 */
package t3.history.model;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;

/**
 * Builds a {@link HistoryRecord}; a write is taken as a single-document one unless multi is set.
 */
public class HistoryRecordBuilder {

    MongoServerConnection connection;
    String database;
    String collection;
    HistoryOperation operation;
    QueryScope scope = QueryScope.SomeQuery;
    /**
     * An empty query document matches every document in the collection when the recorder runs find
     * with it.
     */
    Document query = new Document();
    Document update;
    boolean upsert;
    boolean readOnly;
    boolean verbose;
    boolean multi;

    public HistoryRecordBuilder connection(MongoServerConnection connection) {
        this.connection = connection;
        return this;
    }

    public HistoryRecordBuilder database(String database) {
        this.database = database;
        return this;
    }

    public HistoryRecordBuilder collection(String collection) {
        this.collection = collection;
        return this;
    }

    public HistoryRecordBuilder operation(HistoryOperation operation) {
        this.operation = operation;
        return this;
    }

    public HistoryRecordBuilder scope(QueryScope scope) {
        this.scope = scope;
        return this;
    }

    public HistoryRecordBuilder query(Document query) {
        // A null query becomes an empty one, so the recorder's find and toJson calls get a
        // document rather than null.
        this.query = query == null ? new Document() : query;
        return this;
    }

    public HistoryRecordBuilder update(Document update) {
        this.update = update;
        return this;
    }

    public HistoryRecordBuilder upsert(boolean upsert) {
        this.upsert = upsert;
        return this;
    }

    public HistoryRecordBuilder readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public HistoryRecordBuilder verbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public HistoryRecordBuilder multi(boolean multi) {
        this.multi = multi;
        return this;
    }

    /**
     * Each build makes a new record from the current values; the builder can be changed and built
     * again afterwards.
     */
    public HistoryRecord build() {
        return new HistoryRecord(this);
    }
}
