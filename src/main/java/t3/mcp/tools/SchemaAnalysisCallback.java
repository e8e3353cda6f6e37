/*
 * Adapts schema-analysis listener callbacks to a CompletableFuture, so a caller can wait for the
 * outcome.
 */
package t3.mcp.tools;

import java.util.concurrent.CompletableFuture;

import org.pmw.tinylog.Logger;

import t3.schema.analysis.listener.AnalysisListener;
import t3.schema.model.SchemaAnalysisResult;

class SchemaAnalysisCallback implements AnalysisListener {
    final CompletableFuture future;
    final SchemaAnalysisTool owner;

    SchemaAnalysisCallback(SchemaAnalysisTool owner, CompletableFuture future) {
        this.owner = owner;
        this.future = future;
    }

    @Override
    public void onComplete(SchemaAnalysisResult results) {
        future.complete(results);
    }

    /**
     * An abort still completes the future normally with the partial results, so only the warning
     * log marks it apart from success.
     */
    @Override
    public void onAbort(SchemaAnalysisResult partialResults, String reason) {
        Logger.warn("Schema analysis aborted: {}", reason);
        future.complete(partialResults);
    }

    /**
     * Errors complete the future exceptionally with a RuntimeException wrapping the message and
     * cause; the partial results are discarded.
     */
    @Override
    public void onError(SchemaAnalysisResult partialResults, String errorMessage, Throwable throwable) {
        future.completeExceptionally(new RuntimeException(errorMessage, throwable));
    }
}
