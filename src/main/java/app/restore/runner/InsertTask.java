/*
 * Writes one list of documents to a collection in the given restore mode on a writer's pool
 * thread. It reports any failure back through the owning writer's shared success flag, failure
 * reference and executor.
 */
package app.restore.runner;

import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.restore.mode.RestoreMode;
import app.utils.connman.MongoServerConnection;
import t3.utils.mongo.MongoConnection;

class InsertTask implements Runnable {

    private final MongoConnection mongoConnection;
    private final MongoServerConnection connection;
    private final String database;
    private final String collection;
    private final List<Document> documents;
    private final RestoreMode mode;
    final RestoreWriter owner;

    InsertTask(RestoreWriter owner,
               MongoConnection mongoConnection,
               MongoServerConnection connection,
               String database,
               String collection,
               List<Document> documents,
               RestoreMode mode) {
        this.owner = owner;
        this.mongoConnection = mongoConnection;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.documents = documents;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            // An unacknowledged write shuts the executor down so no further batch can be
            // submitted, then throws into the catch below, which records the failure.
            if (!mongoConnection.getDocumentOperations().restoreDocuments(connection, database, collection, documents, mode).wasAcknowledged()) {
                owner.executor.shutdown();
                throw new RuntimeException("Restore operation failed. Mongoserver didn't acknowledge request for restoring documents.");
            }
        } catch (Exception e) {
            Logger.error(e);
            // Setting the failure and clearing the success flag lets RestoreTask learn of the
            // error through isSuccessful and getFailure after awaiting the writer. This set
            // overwrites any failure stored earlier.
            owner.failure.set(e);
            owner.success.set(false);
            owner.executor.shutdown();
            Thread.currentThread().interrupt();
        }
    }
}
