package app.utils.docsview;

import java.util.concurrent.Future;

import t3.utils.query.state.QueryState;

/**
 * The handle of one running request of a documents view (a page query, a count, a document
 * reload, an import): the view keeps the handle of its current request and drops every result that
 * arrives for another one. The handle can cancel the work it stands for.
 */
public class RequestHandle {

	private final QueryState queryState;
	/**
	 * Volatile so a cancel on one thread sees work attached on another.
	 */
	private volatile Cancelable task;
	private volatile Future<?> future;
	private volatile boolean cancelled;

	public RequestHandle() {
		this(null);
	}

	/**
	 * @param queryState the query the request runs, or null for requests that are no query
	 */
	public RequestHandle(QueryState queryState) {
		this.queryState = queryState;
	}

	public QueryState getQueryState() {
		return queryState;
	}

	/** Attaches the running work, so that {@link #cancel()} can stop it. */
	public void attach(Cancelable task, Future<?> future) {
		this.task = task;
		this.future = future;
		// A cancel that came before the work was attached is applied now, so it is not lost.
		if (cancelled) {
			cancel();
		}
	}

	public Cancelable getTask() {
		return task;
	}

	/** Stops the work: the task is asked to stop and its thread is interrupted. */
	public void cancel() {
		// Set first, so an attach running meanwhile cancels the work itself.
		cancelled = true;
		// Read once into a local, so a concurrent attach cannot swap it between the check and the
		// call.
		Cancelable t = task;
		if (t != null) {
			t.cancel();
		}
		Future<?> f = future;
		if (f != null) {
			f.cancel(true);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** True once the work has finished or was cancelled. */
	public boolean isDone() {
		Future<?> f = future;
		// With no work attached yet, the request counts as done only once cancelled.
		return cancelled || (f != null && f.isDone());
	}

	@Override
	public String toString() {
		return "request@" + Integer.toHexString(System.identityHashCode(this))
				+ (queryState == null ? "" : " " + queryState);
	}
}
