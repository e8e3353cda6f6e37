package t3.utils.hex.paging;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * One page to read from an open cursor: how many documents at most, when to stop early, and whom
 * to tell the running count of documents read.
 */
public record ReadRequest(int batchSize, BooleanSupplier cancellation, IntConsumer progress) {

	public ReadRequest(int batchSize) {
		// This request never cancels and ignores progress, so it reads up to batchSize documents.
		this(batchSize, () -> false, read -> {
		});
	}
}
