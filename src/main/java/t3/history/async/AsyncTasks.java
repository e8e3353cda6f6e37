package t3.history.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import t3.utils.concurrent.AppExecutors;

/**
 * Runs history work off the UI thread, and waits for it inside such work.
 */
public final class AsyncTasks {

    private AsyncTasks() {
    }

    public static <T> CompletableFuture<T> supply(Supplier<T> work) {
        return CompletableFuture.supplyAsync(work, AppExecutors.BACKGROUND);
    }

    /**
     * Waits for a future and gives its value; a failure is rethrown unchecked with its own cause.
     */
    public static Object await(CompletableFuture<?> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A runtime failure is rethrown as the same exception so callers can catch its own
            // type; checked causes are wrapped in CompletionException.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new CompletionException(cause);
        }
    }
}
