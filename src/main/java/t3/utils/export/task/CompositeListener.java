/*
 * Wraps another OperationListener and, when an operation ends, also calls handle() on a list of
 * ResultHandler objects, filtered by the chosen OperationEvent values. Every callback still
 * reaches the delegate. Message and progress callbacks go only to the delegate.
 */
package t3.utils.export.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.export.task.operation.ResultHandler;

public class CompositeListener implements OperationListener {

	private final OperationEvent[] events;
	private final OperationListener delegate;
	/**
	 * Copied from the constructor argument. When fired, each element is cast to ResultHandler, so
	 * any other element type throws ClassCastException.
	 */
	private final List listeners = new ArrayList(); 

	public CompositeListener(OperationListener delegate, List listeners, OperationEvent... events) {
		this.delegate = delegate;
		this.listeners.addAll(listeners);
		// A null or empty event list becomes ALL, so the handlers fire for every terminal
		// callback.
		if (events == null || events.length == 0) {
			this.events = new OperationEvent[] {OperationEvent.ALL};
		} else {
			this.events = events;
		}
	}
	
	@Override
	public void onSuccess(OperationResult result) {
		// On success the handlers run before the delegate is notified; on cancel and on both
		// failure callbacks they run after it.
		if (Arrays.stream(events).anyMatch(q -> q == OperationEvent.ON_COMPLETED || q == OperationEvent.ALL)) {
			listeners.forEach(nqp -> ((ResultHandler) nqp).handle());
		}
		delegate.onSuccess(result);
	}
	
	@Override
	public void onCancelled(OperationResult result) {
		delegate.onCancelled(result);
		if (Arrays.stream(events).anyMatch(q -> q == OperationEvent.ON_ABORTED || q == OperationEvent.ALL)) {
			listeners.forEach(nqp -> ((ResultHandler) nqp).handle());
			
		}
	}
	
	@Override
	public void onFailedMessage(OperationResult result, String message) {
		delegate.onFailedMessage(result, message);
		// Both failure callbacks are selected by the same ON_FAILED value.
		if (Arrays.stream(events).anyMatch(q -> q == OperationEvent.ON_FAILED || q == OperationEvent.ALL)) {
			listeners.forEach(nqp -> ((ResultHandler) nqp).handle());
		}
	}
	
	@Override
	public void onFailed(OperationResult result, Throwable ex) {
		delegate.onFailed(result, ex);
		if (Arrays.stream(events).anyMatch(q -> q == OperationEvent.ON_FAILED || q == OperationEvent.ALL)) {
			listeners.forEach(nqp -> ((ResultHandler) nqp).handle());
		}
	}
	
	@Override
	public void onMessage(String message) {
		delegate.onMessage(message);
	}
	
	@Override
	public void onProgress(long done, long total) {
		delegate.onProgress(done, total);
	}
}
