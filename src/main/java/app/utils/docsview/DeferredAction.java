package app.utils.docsview;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mongodb.client.result.DeleteResult;

/**
 * A delete started later, when its confirmation and history steps are done; the callback gets the
 * error, or null on success.
 */
class DeferredAction implements DeleteRequest {

	private final Supplier<CompletableFuture> delete;
	private final Consumer<Throwable> callback;

	DeferredAction(Supplier<CompletableFuture> delete, Consumer<Throwable> callback) {
		this.delete = delete;
		this.callback = callback;
	}

	@Override
	public CompletableFuture startDelete() {
		return delete.get();
	}

	@Override
	public boolean accepts(Object result) {
		// Only a DeleteResult completes the history entry. Any other result is refused.
		return result instanceof DeleteResult;
	}

	@Override
	public DeleteResult unwrapResult(Object result) {
		return (DeleteResult) result;
	}

	@Override
	public void notifyDeleted(Object result, Throwable error) {
		// The result is dropped. The callback hears only of the error, which is null on success.
		callback.accept(error);
	}
}
