package t3.utils.hex.paging;

import app.utils.connman.MongoServerConnection;
import t3.utils.query.spec.QuerySpec;

/**
 * An {@link AdaptiveBatchFetcher} that sets a soft and a hard document limit
 * on the collected result.
 *
 */
public class BoundedBatchFetcher extends AdaptiveBatchFetcher {

    /**
     * @param connection       active MongoDB connection
     * @param request          the query request
     * @param warnAtCount      the result's soft document limit
     * @param maxFlushCount    the result's hard document limit
     * @param nextBatchSize    the batch size; estimated when not positive
     * @param resultListener   callback notified on completion, abort, or failure
     */
    public BoundedBatchFetcher(final MongoServerConnection connection, final QuerySpec request,
            final int warnAtCount, final int maxFlushCount,
            final int nextBatchSize, final PageResultListener resultListener) {
        super(connection, request, resultListener, nextBatchSize);
        // The warning and the flush limits are set independently; nothing here requires
        // warnAtCount to be below maxFlushCount.
        this.pageResult.setSoftLimit(warnAtCount);
        this.pageResult.setHardLimit(maxFlushCount);
    }

}
