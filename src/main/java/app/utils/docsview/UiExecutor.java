/*
 * Posts a Runnable to run asynchronously on the UI thread.
 */
package app.utils.docsview;

public interface UiExecutor {
    void asyncExecOnUiThread(final Runnable runnable);
}
