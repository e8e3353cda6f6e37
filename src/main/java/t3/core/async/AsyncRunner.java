package t3.core.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * Runs work off the UI thread, and waits for other work inside it.
 */
public final class AsyncRunner {

	private AsyncRunner() {
	}

	public static <T> CompletableFuture<T> runAsync(Supplier<T> work) {
		return CompletableFuture.supplyAsync(work);
	}

	/** The future's value; its failure is thrown again, unwrapped. */
	@SuppressWarnings("unchecked")
	public static <T> T await(CompletableFuture<?> future) {
		try {
			return (T) future.get();
		} catch (InterruptedException e) {
			// get() cleared the interrupt flag; setting it again lets callers further up still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new CompletionException(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Runtime failures reach the caller as thrown; checked exceptions and errors arrive
			// wrapped in CompletionException.
			if (cause instanceof RuntimeException runtime) {
				throw runtime;
			}
			throw new CompletionException(cause);
		}
	}
}
