/*
 * Listens on the async context of an open GET event stream. When the stream completes, times out
 * or fails, it lowers the owning SessionFilter's open-stream count and frees the filter's session
 * slot if that slot still holds this stream's session.
 */
package t3.mcp.server;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;

import org.pmw.tinylog.Logger;

final class AsyncStreamListener implements AsyncListener {
    private final String sessionId;
    final SessionFilter owner;

    AsyncStreamListener(SessionFilter owner, String sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    public void onComplete(AsyncEvent event) {
        releaseSession("complete");
    }

    @Override
    public void onTimeout(AsyncEvent event) {
        releaseSession("timeout");
    }

    @Override
    public void onError(AsyncEvent event) {
        releaseSession("error");
    }

    @Override
    public void onStartAsync(AsyncEvent event) {
        // Re-registers itself when the async context is started again, since a new async cycle
        // does not keep earlier listeners.
        event.getAsyncContext().addListener(this);
    }

    private void releaseSession(String cause) {
        // Clamped at zero so the count never goes negative: 2 becomes 1, and 0 stays 0.
        int remaining = owner.openAsyncStreams.updateAndGet(n -> Math.max(0, n - 1));
        Logger.info("AsyncListener fired: cause={} session={} openAsyncStreams={}",
                cause, sessionId, remaining);
        // compareAndSet leaves the slot alone if it is already empty, holds the pending marker or
        // holds another session.
        if (owner.activeSessionId.compareAndSet(sessionId, null)) {
            Logger.info("MCP session released on async {}: {}", cause, sessionId);
        }
    }
}
