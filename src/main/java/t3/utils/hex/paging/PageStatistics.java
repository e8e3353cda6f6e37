package t3.utils.hex.paging;

import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;

/**
 * Static utilities for bandwidth estimation and MongoDB collection statistics.
 *
 * <p>Instantiation is suppressed by a private constructor.</p>
 */
public final class PageStatistics {

    private PageStatistics() {
        // utility class: not instantiable
    }

    /**
     * Derives an estimated bandwidth in kilobytes per second from an observed
     * round-trip latency, using a power-law formula: higher latency implies
     * lower bandwidth.
     *
     * @param latencyMs the round-trip latency in milliseconds; values &lt; 1
     *                  are clamped to 1 before the calculation
     * @return the estimated bandwidth in KB/sec, always &ge;&nbsp;100
     */
    public static int estimateBandwidth(long latencyMs) {
        latencyMs = Math.max(latencyMs, 1L);
        // For example 10 ms gives 102400 / 10^(1/1.1), about 12 KB/sec rather than 102400; 1 ms
        // gives 102400.
        final long bandwidth = Math.max(
                100L,
                Math.round(100d * 1024d * Math.pow(10.0, -Math.log10(latencyMs) / 1.1)));
        Logger.debug(String.format("given latency of %d ms, bandwidth estimate is %d KB/sec", latencyMs, bandwidth));
        // The cast cannot overflow: the value is at most 102400, reached at 1 ms.
        return (int) bandwidth;
    }

    /**
     * Extracts a {@link CollectionStatistics} from the raw collection statistics pair.
     *
     * <p>Returns {@code null} for any invalid or incomplete statistics input:</p>
     * <ul>
     *   <li>{@code null} pair or {@code null} document node</li>
     *   <li>missing {@code count} or {@code avgObjSize} child fields</li>
     *   <li>non-numeric values in those fields</li>
     *   <li>zero or negative {@code count} (no documents, nothing to paginate)</li>
     *   <li>zero, negative, or larger than 16 MiB {@code avgObjSize}</li>
     *   <li>negative roundtrip latency</li>
     * </ul>
     */
    public static CollectionStatistics statisticsOf(final Pair<DocumentAttribute, Integer> pair) {
        // Every rejection returns null so the caller falls back to the requested page size.
        if (pair == null) {
            return null;
        }

        final DocumentAttribute node = pair.getFirst();
        if (node == null) {
            return null;
        }

        // ---- count ------------------------------------------------------
        if (node.getChild("count") == null || !(node.getChild("count").getValue() instanceof Number)) {
            return null;
        }
        final long count = ((Number) node.getChild("count").getValue()).longValue();
        if (count <= 0) {
            // No documents: pagination is meaningless; return null so callers
            // know no statistics-based sizing is possible.
            return null;
        }

        // ---- avgObjSize -------------------------------------------------
        if (node.getChild("avgObjSize") == null || !(node.getChild("avgObjSize").getValue() instanceof Number)) {
            return null;
        }
        final long avgObjSize = ((Number) node.getChild("avgObjSize").getValue()).longValue();
        // 16 MiB is the MongoDB document size limit.
        if (avgObjSize <= 0 || avgObjSize > 16L * 1024 * 1024) {
            return null;
        }

        // ---- roundtripTime ----------------------------------------------
        final int roundtripTime = pair.getSecond();
        // Zero latency is accepted; only negative values are rejected.
        if (roundtripTime < 0) {
            return null;
        }

        return new CollectionStatistics(
                Long.valueOf(count),
                Integer.valueOf((int) avgObjSize),
                Integer.valueOf(roundtripTime));
    }

    /**
     * Reads the collection's statistics (collStats) together with the round trip it took in ms;
     * null when the server gives none within the time limit.
     */
    public static Pair<DocumentAttribute, Integer> collectionStats(final MongoServerConnection connection,
            final String database, final String collection, final int timeoutMs) {
        try {
            final long start = System.nanoTime();
            final Document stats = connection.getDatabase(database)
                    .runCommand(new Document("collStats", collection).append("maxTimeMS", timeoutMs));
            final int latency = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            return new Pair<>(JsonDocumentReader.readDocument(stats), latency);
        } catch (final RuntimeException e) {
            Logger.debug("No statistics for {}.{}: {}", database, collection, e.getMessage());
            return null;
        }
    }
}
