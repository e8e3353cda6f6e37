/*
 * Declares callbacks for reporting a restore: each collection's start and byte progress, restored
 * document and index counts, index failures, and free-form messages, warnings and errors.
 */
package app.mongo.tools;

import java.util.Optional;

public interface RestoreProgressListener {
    void onCollectionStart(String namespace, String restoreFrom, String version, Optional total);
    void onProgress(String namespace, String restoreFrom, long done, long total);
    void onMessage(String message);
    void onDocumentsRestored(String namespace, String message, String restoredMessage, long restoredCount);
    void onWarning(String error);
    void onError(String error);
    void onIndexRestored(String namespace, String indexingMessage, long indexCount);
    void onIndexFailed(String namespace, String indexingMessage, long failCount);
}
