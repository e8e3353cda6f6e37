package t3.utils.hex.paging;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.query.spec.QuerySpec;

/**
 * A page-fetcher strategy that stops a page at the given batch size, or, when
 * none is given, derives the number of documents per batch from live
 * collection statistics and measured round-trip latency.
 */
public class AdaptiveBatchFetcher extends AbstractPageFetcher {

    /**
     * Budget in ms for one batch; stats with latency at or above it leave the page size unchanged.
     */
    private static final int TARGET_LATENCY_MS = 500;
    private final int batchSize;

    public AdaptiveBatchFetcher(MongoServerConnection connection, QuerySpec request,
                                PageResultListener resultListener, int defaultBatchSize) {
        super(connection, request, resultListener);
        int estimatedBatchSize = defaultBatchSize;
        // A positive default is used as is; only zero or negative sizes are estimated from
        // statistics.
        if (defaultBatchSize <= 0) {
            // Runs inside the constructor, before batchSize is set: the estimate starts from
            // one document per page.
            estimatedBatchSize = computeBatchSize();
        }
        this.batchSize = estimatedBatchSize;
        this.request.setBatchSize(estimatedBatchSize);
    }

    @Override
    protected boolean batchLimitReached() {
        // batchSize holds the default, or the estimated size when the default was not positive.
        return (this.documentCount >= this.batchSize);
    }

    /**
     * Computes the server batch size by querying live MongoDB collection statistics
     * and estimating bandwidth from round-trip latency.  Delegates the actual
     * arithmetic to the static helper
     * {@link #estimateBatchSize(String, String, Pair, int)}.
     */
    @Override
    protected int computeBatchSize() {
        final Pair<DocumentAttribute, Integer> collectionStats =
                PageStatistics.collectionStats(this.connection, this.request.database(), this.request.collection(), 3000);
        return estimateBatchSize(this.request.database(), this.request.collection(),
                collectionStats, Math.max(this.batchSize, 1));
    }

    /**
     * Core batch-size arithmetic, as a static helper.
     *
     * <p>Algorithm:</p>
     * <ol>
     *   <li>Extract a {@link CollectionStatistics} (count, avgObjSize, latencyMs)
     *       from the collection statistics pair using {@link PageStatistics#statisticsOf}.
     *       If the result is {@code null} (invalid/incomplete stats), or the latency is
     *       {@value #TARGET_LATENCY_MS} ms or more, return {@code suggestedPageSize}
     *       unchanged.</li>
     *   <li>Estimates available bandwidth in KB/sec via {@link PageStatistics#estimateBandwidth(long)}.</li>
     *   <li>Computes how many server pages fit inside {@value #TARGET_LATENCY_MS} ms.</li>
     *   <li>Caps total bytes to 10 MB.</li>
     *   <li>Returns {@code pages × suggestedPageSize} as the final batch size.</li>
     * </ol>
     *
     * @param database         database name (used for log messages only)
     * @param collName         collection name (used for log messages only)
     * @param collectionStats  raw collstats response pair, or {@code null}
     * @param suggestedPageSize the caller-requested page size; returned unchanged
     *                          when stats are invalid
     * @return the estimated batch size
     */
    public static int estimateBatchSize(String database, String collName,
                                        Pair<DocumentAttribute, Integer> collectionStats,
                                        int suggestedPageSize) {
        assert suggestedPageSize > 0;

        final CollectionStatistics stats = PageStatistics.statisticsOf(collectionStats);
        if (stats == null) {
            return suggestedPageSize;
        }

        final long totalDocsInCollection = stats.count;
        final int pageSizeEstimate       = stats.avgObjSize;
        final int successiveRoundtripTime = stats.latency;

        if (successiveRoundtripTime >= TARGET_LATENCY_MS) {
            return suggestedPageSize;
        }

        // For example 100 documents of 500 bytes give 50000 bytes per page; int arithmetic
        // overflows for very large products.
        final int bytesPerPage_unsanitised = suggestedPageSize * pageSizeEstimate;
        final int bandwidth_kBpsec = PageStatistics.estimateBandwidth(successiveRoundtripTime);

        Logger.debug(String.format(
                "statistics for %s.%s: total document count = %d, "
                        + "average document size = %d, page size = %d, "
                        + "bytes per page = %d",
                database, collName, totalDocsInCollection, pageSizeEstimate, suggestedPageSize,
                bytesPerPage_unsanitised));

        final double estimate_pageFetchTime_sec =
                (bytesPerPage_unsanitised / (bandwidth_kBpsec * 1024.0));

        // For example 50 ms latency, about 29 KB/sec and 50000 bytes per page: about 1.7 s per
        // page, so the floor is 0 and the minimum of 1 applies.
        int pagesToFetch = (int) Math.max(
                (long) Math.floor((TARGET_LATENCY_MS - successiveRoundtripTime)
                        / (estimate_pageFetchTime_sec * 1000)),
                1L);

        // cap total bytes to 10 MB
        final int maxChunkSize_10mb = 10000000;
        if (pagesToFetch * bytesPerPage_unsanitised > maxChunkSize_10mb) {
            // For example 4000000 bytes per page gives 2 pages, 8000000 bytes.
            pagesToFetch = Math.max(maxChunkSize_10mb / bytesPerPage_unsanitised, 1);
        }

        Logger.debug(String.format(
                "by our estimate, %d page(s) will yield %d document(s) = %d byte(s) and take %.03f second(s) to fetch",
                pagesToFetch, (pagesToFetch * suggestedPageSize),
                (pagesToFetch * bytesPerPage_unsanitised),
                (pagesToFetch * estimate_pageFetchTime_sec)));

        return pagesToFetch * suggestedPageSize;
    }
}
