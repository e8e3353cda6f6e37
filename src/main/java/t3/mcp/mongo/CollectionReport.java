package t3.mcp.mongo;

import java.util.List;

/**
 * Everything the health check reads about one collection; sections that could not be read are
 * null and their reasons are in the skipped checks.
 */
public final class CollectionReport {

    private final StorageStats stats;
    private final List indexes;
    private final List indexStats;
    private final List sampleDocuments;
    private final List<String> skippedChecks;

    /**
     * Keeps the lists as passed, without copying them; a section that was skipped is null, and its
     * reason is in skippedChecks.
     */
    public CollectionReport(StorageStats stats, List indexes, List indexStats, List sampleDocuments,
                            List<String> skippedChecks) {
        this.stats = stats;
        this.indexes = indexes;
        this.indexStats = indexStats;
        this.sampleDocuments = sampleDocuments;
        this.skippedChecks = skippedChecks;
    }

    public StorageStats getStats() {
        return stats;
    }

    public List getIndexes() {
        return indexes;
    }

    public List getIndexStats() {
        return indexStats;
    }

    public List getSampleDocuments() {
        return sampleDocuments;
    }

    /**
     * From collectionReport this list is read-only and keeps the section order: stats, indexes,
     * index stats, samples.
     */
    public List<String> getSkippedChecks() {
        return skippedChecks;
    }
}
