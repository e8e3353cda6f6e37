package t3.utils.conversion.transfer;

import java.util.Iterator;

import org.bson.Document;

/**
 * Where a transfer reads documents from.
 */
public interface DocumentSource extends Iterator<Document> {

	/** The number of documents, or -1 when not known. */
	default long size() {
		// TransferTask turns -1 into a progress total of 0.
		return -1;
	}
}
