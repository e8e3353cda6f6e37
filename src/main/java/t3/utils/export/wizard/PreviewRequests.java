package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * The preview requests of a page, newest first: only the newest may fill the preview.
 */
class PreviewRequests {

	private final List<Integer> requestIds = new ArrayList<>();
	private int last;

	/** A new request, now the newest. */
	synchronized Integer next() {
		// Ids start at 1 and only grow, so the newest request has the largest id.
		Integer id = ++last;
		requestIds.add(0, id);
		return id;
	}

	synchronized List<Integer> getRequestIds() {
		// A copy, so callers can read it while new requests are added.
		return new ArrayList<>(requestIds);
	}
}
