package t3.schema.model;

import org.bson.Document;

/**
 * The result of a schema analysis: where it ran, how many documents it read out of how many, how
 * long it took, and the field tree under {@link #rootField}.
 */
public class SchemaAnalysisResult {

    public final Field rootField = Field.root();

    private final String database;
    private final String collection;
    /**
     * The clock starts at construction, so counting and opening the cursor are included in
     * durationMs.
     */
    private final long startedAt = System.currentTimeMillis();
    private long docsAnalyzed;
    /**
     * Stays -1 until setTotalDocs is called.
     */
    private long totalDocs = -1;
    private long durationMs;
    private boolean aborted;

    public SchemaAnalysisResult(String database, String collection) {
        this.database = database;
        this.collection = collection;
    }

    public String database() {
        return database;
    }

    public String collection() {
        return collection;
    }

    public long docsAnalyzed() {
        return docsAnalyzed;
    }

    /** Documents matching the query, or -1 when they were not counted. */
    public long totalDocs() {
        return totalDocs;
    }

    public long durationMs() {
        return durationMs;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void addDocument(Document document) {
        // Each document is one value of the root field, whose ObjectType collects the top-level
        // fields.
        rootField.add(document);
        docsAnalyzed++;
    }

    public void setTotalDocs(long totalDocs) {
        this.totalDocs = totalDocs;
    }

    /** Records the end of the analysis, and whether it stopped early. */
    public void finish(boolean aborted) {
        // The duration runs from construction to this call.
        this.aborted = aborted;
        this.durationMs = System.currentTimeMillis() - startedAt;
    }
}
