package t3.mcp.mongo;

/**
 * Skip and limit of one page of query results.
 */
public record Pagination(int offset, int limit) {

    public static final int DEFAULT_LIMIT = 50;

    public static Pagination defaults() {
        return new Pagination(0, DEFAULT_LIMIT);
    }

    public static Pagination of(int offset, int limit) {
        // Negative offsets become 0 and limits below 1 become 1, so a page always takes at least
        // one document.
        return new Pagination(Math.max(0, offset), Math.max(1, limit));
    }

    /** Whether a page that already holds {@code count} documents may take one more. */
    public boolean allows(int count) {
        return count < limit;
    }
}
