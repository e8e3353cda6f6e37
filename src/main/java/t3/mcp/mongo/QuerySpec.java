package t3.mcp.mongo;

import org.bson.Document;

/**
 * A find query: filter, projection, sort, the page to read and the server time limit. Build one
 * with {@link #of(Document)}.
 */
public record QuerySpec(Document filter, Document projection, Document sort, Pagination pagination, Timeout timeout) {

    /**
     * Starts a builder; sort, projection, pagination and timeout are set on it before build().
     */
    public static FindSpecBuilder of(Document filter) {
        return new FindSpecBuilder(filter);
    }
}
