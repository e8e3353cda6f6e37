/*
 * Runs a sampled schema analysis of one collection and returns its summary as JSON. runAnalysis
 * validates the request, clamps the sample size and parses the sample method. runLimited then
 * takes one of two process-wide semaphore permits and runs an AnalysisJob on a BackgroundTask
 * thread. It blocks on a CompletableFuture that is handed to SchemaAnalysisCallback.
 * SchemaSummarizer turns the result into a map, and the effective sample size and method name are
 * added to it before serialization.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.pmw.tinylog.Logger;

import t3.schema.Namespace;
import t3.schema.SamplingMode;
import t3.schema.jobs.analysis.AnalysisJob;
import t3.schema.model.SchemaAnalysisResult;
import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;

/**
 * Runs schema analysis jobs for MCP tool calls and converts the resulting view
 * target into a JSON-serializable summary.
 */
public class SchemaAnalysisTool {
    /**
     * These bounds drive clampSampleSize: a missing size becomes 1000, sizes below 10 become 10,
     * and sizes above 10000 become 10000.
     */
    private static final int DEFAULT_SAMPLE_SIZE = 1000;
    private static final int MAX_SAMPLE_SIZE = 10000;
    private static final int MIN_SAMPLE_SIZE = 10;
    /**
     * A call can wait up to 30 seconds for a slot and then up to 60 seconds for the analysis, so
     * the blocking time spent in these two waits can reach about 90 seconds.
     */
    private static final long ANALYSIS_TIMEOUT_SECONDS = 60;
    private static final long SLOT_WAIT_SECONDS = 30;
    private static final int MAX_CONCURRENT_ANALYSES = 2;

    private final t3.mcp.connection.ConnectionProvider connectionManager;
    private final t3.mcp.mongo.SchemaSummarizer resultFormatter;
    /**
     * The semaphore is static, so the limit of two concurrent analyses applies across all
     * instances of the tool, not per object.
     */
    private static final Semaphore analysisSlots = new Semaphore(MAX_CONCURRENT_ANALYSES);

    /**
     * Creates the schema analysis tool.
     *
     * @param connectionManager shared MCP connection manager
     */
    public SchemaAnalysisTool(t3.mcp.connection.ConnectionProvider connectionManager) {
        this.connectionManager = connectionManager;
        this.resultFormatter = new t3.mcp.mongo.SchemaSummarizer();
    }

    /**
     * Runs collection analysis for a MongoDB collection and formats the view
     * target as JSON.
     */
    String runAnalysis(SchemaAnalysisRequest request)
            throws JsonProcessingException, InterruptedException, ExecutionException, TimeoutException {
        MongoServerConnection connection = this.resolveConnection(request);
        SamplingOptions options = this.buildSampleOptions(request);
        Namespace namespace = Namespace.of(connection, true, request.database(), request.collection());
        SchemaAnalysisResult result = this.runLimited(namespace, options);

        return this.formatResult(result, options);
    }

    private MongoServerConnection resolveConnection(SchemaAnalysisRequest request) {
        MongoServerConnection connection = t3.mcp.mongo.ToolArgs.getConnectedConnection(this.connectionManager, request.connectionId());
        this.requireDatabase(request.database());
        this.requireCollection(request.collection());
        return connection;
    }

    private void requireDatabase(String database) {
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
    }

    private void requireCollection(String collection) {
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }
    }

    private SamplingOptions buildSampleOptions(SchemaAnalysisRequest request) {
        int sampleSize = this.clampSampleSize(request.sampleSize());
        SamplingMode sampleMethod = this.parseSampleMethod(request.sampleMethod());
        return new SamplingOptions(sampleSize, sampleMethod);
    }

    private String formatResult(SchemaAnalysisResult result, SamplingOptions options) throws JsonProcessingException {
        // The map returned by summarize must be mutable, because entries are put into it. The
        // reported sampleSize is the clamped value, so a request for 50000 reports 10000.
        Map<String, Object> formatted = this.resultFormatter.summarize(result);
        formatted.put("sampleSize", options.size());
        formatted.put("sampleMethod", sampleMethodName(options.sampleMethod()));

        return t3.mcp.mongo.JsonMapper.prettyWriter().writeValueAsString(formatted);
    }

    /**
     * The acquire sits outside the try/finally, so a permit is released only if one was actually
     * taken. A timeout or interrupt while waiting releases nothing. The interrupt flag is restored
     * before the exception is rethrown.
     */
    private SchemaAnalysisResult runLimited(Namespace namespace, SamplingOptions options)
            throws InterruptedException, ExecutionException, TimeoutException {
        try {
            if (!analysisSlots.tryAcquire(SLOT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeoutException("No analysis slot available after " + SLOT_WAIT_SECONDS + " seconds");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
        try {
            return this.runAnalysisThread(namespace, options);
        } finally {
            analysisSlots.release();
        }
    }

    private SchemaAnalysisResult runAnalysisThread(Namespace namespace, SamplingOptions options)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The future is the only path for the result to come back from the background thread, and
        // the caller blocks on it below.
        CompletableFuture<SchemaAnalysisResult> future = new CompletableFuture<>();
        SchemaAnalysisCallback callback = new SchemaAnalysisCallback(this, future);
        AnalysisJob analysisJob = new AnalysisJob(
                namespace,
                "{}",
                "{}",
                options.sampleMethod(),
                options.size(),
                true,
                callback
        );
        BackgroundTask backgroundTask = new BackgroundTask(analysisJob, "SchemaAnalysis");
        backgroundTask.start();
        try {
            // An exceptional completion surfaces as ExecutionException, which is not caught here.
            // On timeout or interrupt, the job is cancelled and its thread interrupted before
            // rethrowing, since runLimited frees the slot right after.
            return future.get(ANALYSIS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            analysisJob.cancel();
            backgroundTask.interrupt();
            throw e;
        } catch (InterruptedException e) {
            analysisJob.cancel();
            backgroundTask.interrupt();
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /**
     * For example, 5 becomes 10, 500 stays 500, and 20000 becomes 10000.
     */
    private int clampSampleSize(Integer requestedSize) {
        if (requestedSize == null) {
            return DEFAULT_SAMPLE_SIZE;
        }

        if (requestedSize < MIN_SAMPLE_SIZE) {
            return MIN_SAMPLE_SIZE;
        }

        return requestedSize > MAX_SAMPLE_SIZE ? MAX_SAMPLE_SIZE : requestedSize;
    }

    /**
     * Input is lower-cased and trimmed, so " First " maps to FIRST_DOCS. An unknown value such as
     * "sample" is logged as a warning and falls back to random.
     */
    private SamplingMode parseSampleMethod(String requestedMethod) {
        if (requestedMethod == null || requestedMethod.isBlank()) {
            return SamplingMode.RANDOM_DOCS;
        }

        return switch (requestedMethod.toLowerCase().trim()) {
            case "first" -> SamplingMode.FIRST_DOCS;
            case "last" -> SamplingMode.LAST_DOCS;
            case "random" -> SamplingMode.RANDOM_DOCS;
            case "all" -> SamplingMode.ALL_DOCS;
            default -> {
                Logger.warn("Unknown sample method '{}', using 'random'", requestedMethod);
                yield SamplingMode.RANDOM_DOCS;
            }
        };
    }

    /**
     * This is the inverse of parseSampleMethod's names. The switch expression lists each
     * SamplingMode constant with no default, so the compiler requires it to stay exhaustive.
     */
    private static String sampleMethodName(SamplingMode sampleMethod) {
        return switch (sampleMethod) {
            case RANDOM_DOCS -> "random";
            case FIRST_DOCS -> "first";
            case LAST_DOCS -> "last";
            case ALL_DOCS -> "all";
        };
    }

}
