package t3.utils.transfer.copy.tasks;

import java.util.concurrent.CompletableFuture;

import app.utils.docsview.RequestHandle;

/**
 * A started collection copy that other copies can wait for: its request (to follow or cancel it)
 * and a future that completes when the copy has ended, whether it finished, failed or was cancelled.
 */
public class CopyTaskHandle {

	private final RequestHandle task;
	/**
	 * Completes normally even when the copy failed or was cancelled, so it says nothing about
	 * success.
	 */
	private final CompletableFuture<Void> ended;

	public CopyTaskHandle(RequestHandle task, CompletableFuture<Void> ended) {
		this.task = task;
		this.ended = ended;
	}

	public RequestHandle getTask() {
		return task;
	}

	/** Completes when the copy has ended, in any way. */
	public CompletableFuture<Void> getEnded() {
		return ended;
	}
}
