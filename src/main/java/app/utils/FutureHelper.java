/*
 * Gives Guava and JDK futures the same completion handling: each overload hands a finished future
 * to just one of two consumers.
 */
package app.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Runs a callback with the result of a future, or another with its failure. The callbacks run on
 * the thread that completes the future.
 */
public final class FutureHelper {

	private FutureHelper() {
	}

	public static <T> void addCallback(ListenableFuture<T> future, Consumer<? super T> onSuccess,
			Consumer<? super Throwable> onFailure) {
		// The direct executor runs the consumer with no thread hop, so a slow or blocking consumer
		// holds up the thread that completes the future.
		Futures.addCallback(future, new FutureCallback<T>() {
			@Override
			public void onSuccess(T result) {
				onSuccess.accept(result);
			}

			@Override
			public void onFailure(Throwable t) {
				onFailure.accept(t);
			}
		}, MoreExecutors.directExecutor());
	}

	public static <T> void addCallback(CompletableFuture<T> future, Consumer<? super T> onSuccess,
			Consumer<? super Throwable> onFailure) {
		future.whenComplete((result, error) -> {
			// A failure raised inside an async stage arrives wrapped in CompletionException;
			// unwrapping it means onFailure gets the thrown exception itself.
			if (error == null) onSuccess.accept(result);
			else onFailure.accept(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
		});
	}
}
