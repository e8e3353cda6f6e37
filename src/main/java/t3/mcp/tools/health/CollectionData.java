package t3.mcp.tools.health;

import java.util.List;

import t3.mcp.mongo.StorageStats;

/**
 * What the health analyzer reads about one collection; any part may be null when it could not
 * be fetched.
 */
public record CollectionData(StorageStats stats, List indexes, List indexStats, List sampleDocuments) {

    /** Document count from the collection stats, 0 when they are missing. */
    public long documentCount() {
        // Missing stats read as 0, so a collection whose stats could not be fetched looks empty to
        // count-based checks.
        return stats == null ? 0 : stats.count();
    }
}
