/*
 * Turns a find, an aggregation or a list already in memory into an import source whose documents
 * are read through a cursor. Each factory stores a supplier that builds the cursor only when
 * called, together with a document total fixed at construction. open() calls the supplier, so
 * every Input starts from the first document, and wraps the cursor in an Input that counts the
 * documents it hands out so progress can be set against that total. Closing the Input closes the
 * cursor.
 */
package t3.utils.export;

import java.util.function.Supplier;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

/**
 * The documents of a collection that a find (filter, projection, sort, skip, limit) or an
 * aggregation pipeline returns: the source of collection imports and of exports.
 */
public class CollectionImportSource implements ImportSource {

    private final String name;
    /**
     * Called once per open(), so two Inputs never share a cursor.
     */
    private final Supplier<MongoCursor<Document>> cursor;
    /**
     * Expected document count, fixed when the source is made; aggregations pass 0 because their
     * result size is not counted.
     */
    private final long total;

    private CollectionImportSource(String name, Supplier<MongoCursor<Document>> cursor, long total) {
        this.name = name;
        this.cursor = cursor;
        this.total = total;
    }

    public static CollectionImportSource find(MongoCollection<Document> collection, Bson filter, Bson projection, Bson sort,
            int skip, int limit) {
        // A null filter becomes an empty document, which matches every document, so the count and
        // the find see the same set.
        Bson f = filter == null ? new Document() : filter;
        // Matches minus skip, floored at 0, then capped by a positive limit: 100 matches, skip 30,
        // limit 50 gives min(50, 70) = 50; skip 120 gives 0; a limit of 0 or less means no cap.
        long count = limit > 0 ? Math.min(limit, Math.max(0, collection.countDocuments(f) - skip)) : Math.max(0, collection.countDocuments(f) - skip);
        return new CollectionImportSource(collection.getNamespace().getFullName(), () -> {
            // Each option is applied only when given: projection and sort when not null, skip and
            // limit only when positive.
            FindIterable<Document> found = collection.find(f);
            if (projection != null) {
                found = found.projection(projection);
            }
            if (sort != null) {
                found = found.sort(sort);
            }
            if (skip > 0) {
                found = found.skip(skip);
            }
            if (limit > 0) {
                found = found.limit(limit);
            }
            return found.cursor();
        }, count);
    }

    public static CollectionImportSource aggregate(MongoCollection<Document> collection, java.util.List<? extends Bson> pipeline) {
        // allowDiskUse lets pipeline stages that pass the server's memory limit spill to disk
        // instead of failing.
        return new CollectionImportSource(collection.getNamespace().getFullName(),
                () -> collection.aggregate(pipeline).allowDiskUse(true).cursor(), 0);
    }

    /** Documents already at hand, e.g. the selected ones or a query's current results. */
    public static CollectionImportSource of(String name, java.util.List<Document> documents) {
        // A cursor over the list's iterator: close does nothing, there is no server cursor or
        // address, and tryNext answers null at the end instead of throwing.
        return new CollectionImportSource(name, () -> new MongoCursor<>() {
            private final java.util.Iterator<Document> it = documents.iterator();

            @Override
            public void close() {
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Document next() {
                return it.next();
            }

            @Override
            public int available() {
                return 0;
            }

            @Override
            public Document tryNext() {
                return it.hasNext() ? it.next() : null;
            }

            @Override
            public com.mongodb.ServerCursor getServerCursor() {
                return null;
            }

            @Override
            public com.mongodb.ServerAddress getServerAddress() {
                return null;
            }
        }, documents.size());
    }

    @Override
    public Input open() {
        MongoCursor<Document> open = cursor.get();
        return new Input() {
            private long read;

            @Override
            public Document next() {
                // The end is reported as null rather than by an exception.
                if (!open.hasNext()) {
                    return null;
                }
                // Counts only documents handed out, so position() equals the number returned so
                // far.
                read++;
                return open.next();
            }

            @Override
            public long position() {
                return read;
            }

            @Override
            public long total() {
                return total;
            }

            @Override
            public void close() {
                open.close();
            }
        };
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
