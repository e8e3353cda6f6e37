package t3.mcp.mongo;

import com.google.common.util.concurrent.ListenableFuture;
import com.mongodb.MongoCommandException;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.MongoServerConnection;
import t3.mcp.mongo.DatabaseCache;
import t3.utils.document.DocumentAttribute;

/**
 * Static helpers for MongoDB collection inspection: queries, explain plans,
 * statistics, indexes and document samples.
 */
public final class CollectionInspector {

    /**
     * The future is already done when it is read, so this timeout only bounds the get call.
     */
    private static final int SIZE_TIMEOUT_MS = 100;
    /**
     * Bounds the wait for collStats in DatabaseCache; past it the stats section of
     * collectionReport is skipped.
     */
    private static final int STATS_TIMEOUT_MS = 5000;

    private CollectionInspector() {
        // Static utility — no instantiation
    }

    // ------------------------------------------------------------------
    // Query / explain
    // ------------------------------------------------------------------

    /**
     * Executes a MongoDB find query and returns the resulting documents.
     *
     * @param conn      the active connection; must not be {@code null}
     * @param ref       collection reference; must not be {@code null}
     * @param spec      query specification; must not be {@code null}
     * @return list of matching documents (never {@code null})
     * @throws NullPointerException if any argument is {@code null}
     */
    public static List queryDocuments(final MongoServerConnection conn, final CollectionRef ref, final QuerySpec spec) {
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(ref, "ref must not be null");
        Objects.requireNonNull(spec, "spec must not be null");

        final Pagination pagination = spec.pagination();
        // batchSize is tied to the page limit so that one round trip can fill a page.
        final t3.utils.query.find.FindQuery query = t3.utils.query.find.FindQuery.create(conn, ref.database(), ref.collection()).withFilterAndSort(spec.filter(), spec.sort()).withProjection(spec.projection()).skip(pagination.offset())
                .batchSize(pagination.limit())
                .maxTime(spec.timeout().seconds());

        // The capacity is the page limit; a negative limit would make the ArrayList constructor
        // throw here.
        final List results = new ArrayList<>(pagination.limit());
        try {
            // Stops at the pagination limit even when the cursor has more documents.
            while (query.hasNext() && pagination.allows(results.size())) {
                results.add(query.next());
            }
        } finally {
            // Closes the cursor even if next() throws.
            query.close();
        }
        return results;
    }

    /**
     * Executes a MongoDB explain and returns the resulting plan tree.
     *
     * @param conn      the active connection; must not be {@code null}
     * @param ref       collection reference; must not be {@code null}
     * @param spec      explain specification; must not be {@code null}
     * @return the explain result tree
     * @throws NullPointerException if any argument is {@code null}
     */
    public static t3.utils.explain.ExplainResult explainQuery(final MongoServerConnection conn, final CollectionRef ref, final ExplainSpec spec) {
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(ref, "ref must not be null");
        Objects.requireNonNull(spec, "spec must not be null");

        // The plan covers only filter, sort and projection; the pagination and timeout of a find
        // play no part in it.
        return t3.utils.query.find.FindQuery.create(conn, ref.database(), ref.collection()).withFilterAndSort(spec.filter(), spec.sort()).withProjection(spec.projection()).explain(spec.verbosity());
    }

    // ------------------------------------------------------------------
    // Collection metadata
    // ------------------------------------------------------------------

    /**
     * Lists the connection's names with best-effort size information.
     *
     * <p>Sizes are read from already completed futures of the
     * {@link t3.mcp.mongo.DatabaseCache}; a size of {@code -1} means it is unknown.
     *
     * @param conn      the active connection; must not be {@code null}
     * @return list of name + size entries (never {@code null})
     * @throws NullPointerException if {@code conn} is {@code null}
     */
    public static List listCollectionSizes(final MongoServerConnection conn) {
        Objects.requireNonNull(conn, "connection must not be null");

        final List names = conn.getDatabaseNames();
        // A connection without a name list gives an empty result rather than an exception.
        if (names == null) {
            return Collections.emptyList();
        }

        final DatabaseCache cache = conn.getDatabaseCache();
        final List result = new ArrayList<>(names.size());

        for (final String name : (List<String>) names) {
            // Each lookup may return -1, so callers must treat -1 as unknown and not as a size.
            final long size = fetchDataSize(cache, name);
            // The third flag is true only for a size of exactly 0; an unknown size (-1) is not
            // flagged.
            result.add(new CollectionSize(name, size, size == 0L));
        }

        return result;
    }

    private static long fetchDataSize(final DatabaseCache cache, final String name) {
        // For a name not yet cached, getStatsFuture runs listDatabases synchronously before
        // returning, so the futures it hands out are already set.
        final ListenableFuture future = cache.getStatsFuture(name);
        // Never blocks on a pending stats load: unfinished or missing futures report -1.
        if (future == null || !future.isDone()) {
            return -1L;
        }
        try {
            final DocumentAttribute stats = (DocumentAttribute) future.get(SIZE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A null value marks a database that listDatabases did not report, or a listing that
            // failed.
            if (stats == null) {
                return -1L;
            }
            // Prefer sizeOnDisk; fall back to storageSize
            final Object sizeOnDisk = stats.getChildValue("sizeOnDisk");
            // Number covers Integer, Long and Double alike; longValue drops any fraction.
            if (sizeOnDisk instanceof Number) {
                return ((Number) sizeOnDisk).longValue();
            }
            final Object storageSize = stats.getChildValue("storageSize");
            if (storageSize instanceof Number) {
                return ((Number) storageSize).longValue();
            }
            // Neither field is numeric, so the size stays unknown.
            return -1L;
        } catch (TimeoutException | ExecutionException | InterruptedException e) {
            // Timeout, execution failure, or interrupted — report size as unknown
            return -1L;
        }
    }

    // ------------------------------------------------------------------
    // Collection count
    // ------------------------------------------------------------------

    /**
     * Counts collections in the given database using the MongoDB driver.
     *
     * <p>Uses {@link app.utils.connman.mongodb.MongoClientBuilder#listCollectionNames} to list collection
     * names and return the count. Returns empty when the call fails (e.g. permissions).
     *
     * @param conn         the active connection; must not be {@code null}
     * @param databaseName the database name; must not be {@code null}
     * @return the collection count, or empty on failure
     * @throws NullPointerException if any argument is {@code null}
     */
    public static OptionalLong countCollections(final MongoServerConnection conn, final String databaseName) {
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(databaseName, "databaseName must not be null");
        // Any failure, permissions included, becomes an empty result rather than an exception.
        try {
            final List<String> names = app.utils.connman.mongodb.MongoClientBuilder.getInstance()
                    .listCollectionNames(conn, databaseName);
            // A null list would throw here too and end up as an empty result below.
            return OptionalLong.of(names.size());
        } catch (Exception e) {
            return OptionalLong.empty();
        }
    }

    // ------------------------------------------------------------------
    // Collection statistics
    // ------------------------------------------------------------------

    /**
     * Fetches raw collection statistics from the connection's DatabaseCache.
     *
     * @param conn the active connection; must not be {@code null}
     * @param ref  collection reference; must not be {@code null}
     * @return the raw stats document, or {@code null} if unavailable
     * @throws NullPointerException if {@code conn} or {@code ref} is {@code null}
     */
    public static DocumentAttribute fetchCollStats(final MongoServerConnection conn, final CollectionRef ref) {
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(ref, "ref must not be null");

        final DatabaseCache cache = conn.getDatabaseCache();
        // Without a cache the stats are null, which collStatsSection reports as "statistics not
        // available".
        if (cache == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final Pair result = cache.getCollectionStats(ref.database(), ref.collection(), STATS_TIMEOUT_MS);
        // Only the first element of the pair is used.
        return result != null ? (DocumentAttribute) result.getFirst() : null;
    }

    // ------------------------------------------------------------------
    // Index listing
    // ------------------------------------------------------------------

    /**
     * Lists all indexes on a MongoDB collection.
     *
     * @param conn the active connection; must not be {@code null}
     * @param ref  collection reference; must not be {@code null}
     * @return list of index specifications
     * @throws NullPointerException if {@code conn} or {@code ref} is {@code null}
     */
    public static List listIndexes(final MongoServerConnection conn, final CollectionRef ref) {
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(ref, "ref must not be null");
        // Unlike indexesSection, any failure of this call propagates to the caller.
        return app.utils.connman.mongodb.MongoClientBuilder.getInstance()
                .listIndexes(conn, ref.database(), ref.collection());
    }

    // ------------------------------------------------------------------
    // Index statistics
    // ------------------------------------------------------------------

    /**
     * Retrieves index usage statistics from the {@code $indexStats} aggregation stage.
     *
     * @param conn the active connection; must not be {@code null}
     * @param ref  collection reference; must not be {@code null}
     * @return section with the per-index stats documents, or a skip reason on failure
     * @throws NullPointerException if {@code conn} or {@code ref} is {@code null}
     */
    public static SectionResult indexStatsSection(final MongoServerConnection conn, final CollectionRef ref) {
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(ref, "ref must not be null");
        try {
            // Opening the database and collection is inside the try, so failures there also become
            // a skip reason.
            AggregateIterable iterable = conn.getDatabase(ref.database())
                    .getCollection(ref.collection())
                    .aggregate(List.of(new Document("$indexStats", new Document())));
            List stats = new ArrayList<>();
            // Reading the whole iterable runs the aggregation here, so command errors surface
            // inside this try.
            for (Object doc : iterable) {
                stats.add((Document) doc);
            }
            return SectionResult.of(stats);
        } catch (MongoCommandException e) {
            // Known error codes get a fixed message; others keep the server's own message.
            return SectionResult.skipped(describeError("$indexStats", e));
        } catch (Exception e) {
            // Non-command failures, a failed Document cast included, are reported with their raw
            // message.
            return SectionResult.skipped("$indexStats: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Sample documents
    // ------------------------------------------------------------------

    /**
     * Samples documents from a collection using {@code $sample} with a
     * {@code find().limit(N)} fallback.
     *
     * <p>Tries {@code $sample} first. If that fails, falls back to a
     * cursor-based {@code find().limit(N)} query.</p>
     *
     * @param conn  the active connection; must not be {@code null}
     * @param ref   collection reference; must not be {@code null}
     * @param limit maximum number of sample documents to retrieve
     * @return section with the sampled documents, or a skip reason on failure
     * @throws NullPointerException if {@code conn} or {@code ref} is {@code null}
     */
    public static SectionResult sampleSection(final MongoServerConnection conn, final CollectionRef ref, final int limit) {
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(ref, "ref must not be null");
        // Resolved outside the try blocks of both sampling helpers, so a failure here propagates
        // out of sampleSection and collectionReport.
        final MongoCollection collection = conn.getDatabase(ref.database())
                .getCollection(ref.collection());
        // $sample can fail on some deployments; any skip falls back to a plain find with the same
        // limit.
        SectionResult samples = sampleAggregate(collection, limit);
        // Any skip, not only an unsupported command, triggers the fallback.
        if (!samples.isSkipped()) {
            return samples;
        }
        // The fallback does not return random documents, only the first ones in natural order.
        return sampleFind(collection, limit);
    }

    /**
     * The number of documents is bounded only by the size given to $sample; no limit is added.
     */
    private static SectionResult sampleAggregate(final MongoCollection collection, final int size) {
        try {
            AggregateIterable iterable = collection.aggregate(
                    List.of(new Document("$sample", new Document("size", size))));
            List samples = new ArrayList<>();
            for (Object doc : iterable) {
                samples.add((Document) doc);
            }
            return SectionResult.of(samples);
        } catch (MongoCommandException e) {
            // Only the error code is logged; the skip reason stays generic because the fallback
            // replaces it.
            Logger.debug("$sample not available ({}), falling back to find().limit()", e.getErrorCode());
            return SectionResult.skipped("$sample not available");
        } catch (Exception e) {
            Logger.debug("$sample failed: {}", e.getMessage());
            return SectionResult.skipped("$sample failed: " + e.getMessage());
        }
    }

    private static SectionResult sampleFind(final MongoCollection collection, final int limit) {
        try {
            List samples = new ArrayList<>();
            for (Object doc : collection.find().limit(limit)) {
                samples.add((Document) doc);
            }
            return SectionResult.of(samples);
        } catch (Exception e) {
            // When both attempts fail, only this reason reaches the report; the $sample reason is
            // dropped.
            return SectionResult.skipped("Schema sampling: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Composite report
    // ------------------------------------------------------------------

    /**
     * Gathers comprehensive collection inspection data in a single call.
     *
     * <p>Calls 4 section methods internally and collects the skip reasons of
     * all skipped sections into a single list.</p>
     *
     * @param conn   the active connection; must not be {@code null}
     * @param ref    collection reference; must not be {@code null}
     * @param sample maximum number of sample documents to retrieve
     * @return a {@link CollectionReport} with per-section data (never {@code null})
     * @throws NullPointerException if {@code conn} or {@code ref} is {@code null}
     */
    public static CollectionReport collectionReport(final MongoServerConnection conn, final CollectionRef ref, final int sample) {
        // Each section fails on its own, so one failure does not stop the others; the skip reasons
        // keep the section order.
        Objects.requireNonNull(conn, "connection must not be null");
        Objects.requireNonNull(ref, "ref must not be null");
        List skipReasons = new ArrayList<>();
        SectionResult stats = collStatsSection(conn, ref);
        if (stats.isSkipped()) {
            skipReasons.add(stats.skipReason());
        }
        SectionResult indexes = indexesSection(conn, ref);
        if (indexes.isSkipped()) {
            skipReasons.add(indexes.skipReason());
        }
        SectionResult idxStats = indexStatsSection(conn, ref);
        if (idxStats.isSkipped()) {
            skipReasons.add(idxStats.skipReason());
        }
        SectionResult samplesSection = sampleSection(conn, ref, sample);
        if (samplesSection.isSkipped()) {
            skipReasons.add(samplesSection.skipReason());
        }
        // A skipped stats section gives a null value, so storageStats can be null.
        StorageStats storageStats = (StorageStats) stats.value();
        // The skip reasons list is wrapped read-only; skipReasons is not touched after this point.
        return new CollectionReport(storageStats, (List) indexes.value(), (List) idxStats.value(), (List) samplesSection.value(), Collections.unmodifiableList(skipReasons));
    }

    private static SectionResult collStatsSection(final MongoServerConnection conn, final CollectionRef ref) {
        DocumentAttribute doc = fetchCollStats(conn, ref);
        if (doc == null) {
            return SectionResult.skipped("collStats: statistics not available");
        }
        // Reached only with non-null stats, so a present stats section always holds a
        // StorageStats.
        return SectionResult.of(toStorageStats(doc));
    }

    private static StorageStats toStorageStats(final DocumentAttribute doc) {
        // Missing or non-numeric fields become 0.
        return new StorageStats(getStatLong(doc, "storageSize"), getStatLong(doc, "totalIndexSize"), getStatLong(doc, "avgObjSize"), getStatLong(doc, "freeStorageSize"), getStatLong(doc, "count"));
    }

    private static long getStatLong(final DocumentAttribute doc, final String key) {
        Object value = doc.getChildValue(key);
        // Missing or non-numeric fields give 0; a fractional avgObjSize such as 123.7 becomes 123.
        return (value instanceof Number) ? ((Number) value).longValue() : 0L;
    }

    private static SectionResult indexesSection(final MongoServerConnection conn, final CollectionRef ref) {
        try {
            // Same call as listIndexes, but here failures turn into skip reasons so the report
            // keeps going.
            List indexes = app.utils.connman.mongodb.MongoClientBuilder.getInstance().listIndexes(conn, ref.database(), ref.collection());
            return SectionResult.of(indexes);
        } catch (MongoCommandException e) {
            return SectionResult.skipped(describeError("listIndexes", e));
        } catch (Exception e) {
            return SectionResult.skipped("listIndexes: " + e.getMessage());
        }
    }

    // Error code → human-readable message for common MongoDB errors
    private static final Set UNSUPPORTED_COMMAND_CODES = Set.of(115, 8000, 40324);
    private static final int UNAUTHORIZED_CODE = 13;

    /**
     * Example: code 13 on listIndexes gives "listIndexes: insufficient permissions".
     */
    private static String describeError(final String operation, final MongoCommandException e) {
        final int code = e.getErrorCode();
        if (UNSUPPORTED_COMMAND_CODES.contains(code)) {
            return operation + ": command not supported on this MongoDB deployment";
        }
        if (code == UNAUTHORIZED_CODE) {
            return operation + ": insufficient permissions";
        }
        return operation + ": " + e.getErrorMessage();
    }
}
