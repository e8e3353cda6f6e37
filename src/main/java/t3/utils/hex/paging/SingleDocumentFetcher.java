package t3.utils.hex.paging;

import app.utils.connman.MongoServerConnection;
import t3.utils.query.find.FindQuery;

/**
 * A specialised fetcher for a find query with {@code limit(1)}; it requests
 * a batch of exactly one document.
 */
public class SingleDocumentFetcher extends AbstractPageFetcher {

    /**
     * @param connection     active MongoDB connection
     * @param query          the find query; <strong>must</strong> have a limit of 1
     * @param resultListener callback notified on completion, abort, or failure
     */
    public SingleDocumentFetcher(final MongoServerConnection connection, final FindQuery query,
        final PageResultListener resultListener) {
        super(connection, query, resultListener);
        // The check runs after the super constructor, so the request has already been prepared and
        // attached when it throws.
        if (query.limit() != 1) {
            throw new IllegalArgumentException("expected limit(1)");
        }
        this.request.setBatchSize(computeBatchSize());
    }

    /**
     * Always 1, matching the query's limit.
     *
     * @return 1
     */
    @Override
    protected int computeBatchSize() {
        return 1;
    }
}
