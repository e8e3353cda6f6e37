package app.utils.docsview;

import java.util.concurrent.CompletableFuture;

import com.mongodb.client.result.DeleteResult;

/**
 * One delete of documents: starting it, whether its result completes the history entry, and
 * reporting how it ended.
 */
interface DeleteRequest {

	/**
	 * Returns a raw future. Its result goes through accepts and unwrapResult before use.
	 */
	CompletableFuture startDelete();

	boolean accepts(Object result);

	DeleteResult unwrapResult(Object result);

	void notifyDeleted(Object result, Throwable error);
}
