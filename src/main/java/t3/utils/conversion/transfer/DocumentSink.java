package t3.utils.conversion.transfer;

import org.bson.Document;

/**
 * Where a transfer writes documents.
 */
public interface DocumentSink {

	/**
	 * TransferTask calls this once, before the first write.
	 */
	default void open() throws Exception {
	}

	/**
	 * A throw ends the transfer, and close is then not called.
	 */
	void write(Document document) throws Exception;

	/** Ends the transfer; the sink hands on what it collected. */
	default void close() throws Exception {
	}

	/** What the transfer did, for the user; null for nothing to say. */
	default String summary() {
		return null;
	}
}
