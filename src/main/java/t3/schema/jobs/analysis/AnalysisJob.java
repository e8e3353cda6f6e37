/*
 * Runs one schema analysis of a collection on the calling thread. It parses the query and
 * projection, optionally counts the matching documents, and opens a cursor shaped by the sampling
 * mode. Each document read is fed into a SchemaAnalysisResult. The result is then finished and
 * reported to the listener as complete, aborted or failed. Cancellation comes from cancel() or a
 * thread interrupt and is checked before each document is read.
 */
package t3.schema.jobs.analysis;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.schema.Namespace;
import t3.schema.SamplingMode;
import t3.schema.analysis.listener.AnalysisListener;
import t3.schema.model.SchemaAnalysisResult;

/**
 * Reads documents of one collection as chosen by the sampling mode and builds their field tree,
 * then tells the listener how it ended. Runs on the thread that calls {@link #run()}; {@link
 * #cancel()} stops it after the current document.
 */
public class AnalysisJob implements Runnable {

    private final Namespace namespace;
    private final String query;
    private final String projection;
    private final SamplingMode samplingMode;
    private final int sampleSize;
    private final boolean countTotal;
    private final AnalysisListener listener;
    /**
     * Volatile so that a cancel() call made on another thread is seen by the loop in run().
     */
    private volatile boolean cancelled;

    /**
     * @param query the filter as JSON, "{}" for all documents
     * @param projection the projection as JSON, "{}" for whole documents
     * @param sampleSize the most documents to read (ignored for {@link SamplingMode#ALL_DOCS})
     * @param countTotal whether to count the matching documents as well
     */
    public AnalysisJob(Namespace namespace, String query, String projection, SamplingMode samplingMode,
                       int sampleSize, boolean countTotal, AnalysisListener listener) {
        this.namespace = namespace;
        this.query = query;
        this.projection = projection;
        this.samplingMode = samplingMode;
        this.sampleSize = sampleSize;
        this.countTotal = countTotal;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        SchemaAnalysisResult result = new SchemaAnalysisResult(namespace.database(), namespace.name());
        try {
            MongoCollection<Document> collection = namespace.connection()
                .getDatabase(namespace.database()).getCollection(namespace.name());
            // A null or blank query or projection becomes "{}", which matches every document or
            // keeps every field. Invalid JSON makes parse throw, which the catch below reports
            // through onError.
            Document filter = Document.parse(query == null || query.isBlank() ? "{}" : query);
            Document fields = Document.parse(projection == null || projection.isBlank() ? "{}" : projection);
            // The count uses only the filter, so it ignores sampling. For example, 10,000 matches
            // with sampleSize 100 gives totalDocs 10,000 and at most 100 documents analysed.
            if (countTotal) {
                result.setTotalDocs(collection.countDocuments(filter));
            }
            // Try-with-resources closes the cursor on every exit, including the early return on
            // cancel and any exception.
            try (MongoCursor<Document> cursor = open(collection, filter, fields)) {
                while (cursor.hasNext()) {
                    // Checked before each next(), so cancelling takes effect between documents.
                    // Documents already added stay in the result passed to onAbort.
                    if (cancelled || Thread.currentThread().isInterrupted()) {
                        result.finish(true);
                        listener.onAbort(result, "Analysis cancelled");
                        return;
                    }
                    result.addDocument(cursor.next());
                }
            }
            result.finish(false);
            listener.onComplete(result);
        } catch (Exception e) {
            Logger.warn(e, "Schema analysis of {}.{} failed", namespace.database(), namespace.name());
            result.finish(true);
            listener.onError(result, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), e);
        }
    }

    private MongoCursor<Document> open(MongoCollection<Document> collection, Document filter, Document fields) {
        switch (samplingMode) {
            // $match goes first so that $sample draws only from matching documents, and $project
            // runs last on the sampled ones. Empty filter or projection stages are left out.
            case RANDOM_DOCS: {
                List<Document> pipeline = new ArrayList<>();
                if (!filter.isEmpty()) {
                    pipeline.add(new Document("$match", filter));
                }
                pipeline.add(new Document("$sample", new Document("size", sampleSize)));
                if (!fields.isEmpty()) {
                    pipeline.add(new Document("$project", fields));
                }
                return collection.aggregate(pipeline).iterator();
            }
            // The first or last documents are taken by _id order, ascending here and descending
            // below, and capped at sampleSize.
            case FIRST_DOCS:
                return collection.find(filter).projection(fields).sort(new Document("_id", 1)).limit(sampleSize).iterator();
            case LAST_DOCS:
                return collection.find(filter).projection(fields).sort(new Document("_id", -1)).limit(sampleSize).iterator();
            // All other modes, ALL_DOCS included, read every match with no limit, and sampleSize
            // is unused.
            default:
                return collection.find(filter).projection(fields).iterator();
        }
    }
}
