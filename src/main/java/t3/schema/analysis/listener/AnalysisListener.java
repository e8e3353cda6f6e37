package t3.schema.analysis.listener;

import t3.schema.model.SchemaAnalysisResult;

/**
 * Told once how a schema analysis ended; the result is partial when it was aborted or failed.
 */
public interface AnalysisListener {

    /**
     * Called once, when every selected document was read without error.
     */
    void onComplete(SchemaAnalysisResult results);

    /**
     * The partial result holds every document read before the analysis stopped.
     */
    void onAbort(SchemaAnalysisResult partialResults, String reason);

    void onError(SchemaAnalysisResult partialResults, String errorMessage, Throwable throwable);
}
