package t3.schema.analysis.listener;

import t3.schema.model.ViewTarget;

/**
 * Told once how a schema analysis ended; the result is partial when it was aborted or failed.
 */
public interface AnalysisListener {

    void onComplete(ViewTarget results);

    void onAbort(ViewTarget partialResults, String reason);

    void onError(ViewTarget partialResults, String errorMessage, Throwable throwable);
}
