/*
 * Opens the cursor that CollectionSampler drains. It checks whether the connection has info for
 * the collection and maps the server version to a coarse ServerVersion. SampleOptions then chooses
 * between an aggregation pipeline and a plain find with a limit. Both paths apply the same
 * server-side time limit and batch size from those options, plus the comment when one is set.
 */
package app.query.lookup;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.utils.connman.MongoServerConnection;

public final class DriverSampleSource implements SampleSource {

    private final MongoServerConnection connection;
    private final String database;
    private final String collection;
    private final SampleLimits limits;

    public DriverSampleSource(MongoServerConnection connection, String database,
                              String collection, SampleLimits limits) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.database = Objects.requireNonNull(database, "database");
        this.collection = Objects.requireNonNull(collection, "collection");
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    @Override
    public MongoCursor openCursor() {
        // nameAllowed is true only when the connection returns collection info for this database
        // and collection; how the flag affects the choice is decided by SampleOptions.
        boolean nameAllowed = connection.getCollectionInfo(database, collection) != null;
        SampleOptions options = SampleOptions.create(
                nameAllowed,
                serverVersion(connection),
                limits
        );
        MongoCollection mongoCollection =
                connection.getDatabase(database).getCollection(collection);
        // Any method other than AGGREGATE_SAMPLE falls through to find.
        return options.method() == SampleMethod.AGGREGATE_SAMPLE
                ? aggregateCursor(mongoCollection, options)
                : findCursor(mongoCollection, options);
    }

    /**
     * Thresholds are checked from newest to oldest, so the highest match wins: a 4.0 server maps
     * to FROM_3_6 and a 3.4 server to FROM_3_2. An unknown version returns UNKNOWN without any
     * comparison.
     */
    static ServerVersion serverVersion(MongoServerConnection connection) {
        if (!connection.isVersionKnown()) {
            return ServerVersion.UNKNOWN;
        }
        if (connection.isAtLeast(t3.utils.connman.version.ServerVersion.of(3, 6))) {
            return ServerVersion.FROM_3_6;
        }
        if (connection.isAtLeast(t3.utils.connman.version.ServerVersion.of(3, 2))) {
            return ServerVersion.FROM_3_2;
        }
        return ServerVersion.BEFORE_3_2;
    }

    private static MongoCursor aggregateCursor(MongoCollection collection,
                                                   SampleOptions options) {
        AggregateIterable iterable = collection
                .aggregate(options.pipeline())
                .maxTime(options.maxTimeMillis(), TimeUnit.MILLISECONDS)
                .batchSize(options.batchSize());
        // A comment is attached only when the options provide a non-null one.
        return options.comment() == null
                ? iterable.iterator()
                : iterable.comment(options.comment()).iterator();
    }

    private static MongoCursor findCursor(MongoCollection collection,
                                              SampleOptions options) {
        // options.size() caps on the server side how many documents find returns.
        FindIterable iterable = collection.find()
                .limit(options.size())
                .maxTime(options.maxTimeMillis(), TimeUnit.MILLISECONDS)
                .batchSize(options.batchSize());
        return options.comment() == null
                ? iterable.iterator()
                : iterable.comment(options.comment()).iterator();
    }

    @Override
    public String toString() {
        return "DriverSampleSource";
    }
}
