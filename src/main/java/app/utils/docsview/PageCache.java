package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.DocumentAttribute;

/**
 * The documents of a result fetched so far, by their position in the result, so that a page that
 * was fetched once is shown again without a query.
 */
class PageCache {

	/** The page sizes the page-size combo offers. */
	static final int[] PAGE_SIZES = { 10, 20, 50, 100, 200, 500, 1000 };

	private final List<DocumentAttribute> documents = new ArrayList<>();

	/**
	 * Puts a fetched batch in place: the documents end at the given total, so a batch that follows
	 * the ones fetched before is appended and a first batch starts the cache anew.
	 */
	void fill(List documents, int totalCount) {
		// The batch is taken to end at the total. Example: 20 documents with total 40 give start
		// 20, filling positions 20 to 39.
		int start = Math.max(0, totalCount - documents.size());
		// A first batch (start 0), or one starting inside what is held, drops everything from
		// start onward before appending.
		if (start == 0 || start < this.documents.size()) {
			while (this.documents.size() > start) {
				this.documents.remove(this.documents.size() - 1);
			}
		}
		for (Object document : documents) {
			this.documents.add((DocumentAttribute) document);
		}
	}

	/** True when every document of the page is held (a page past the end counts as held only when empty). */
	boolean contains(int offset, int limit) {
		// Example: with 30 held, offset 20 and limit 10 is held; offset 20 and limit 20 is not.
		return offset >= 0 && offset + limit <= documents.size();
	}

	/** The held documents of the page; fewer when the page reaches past what is held. */
	List<DocumentAttribute> getPage(int offset, int limit) {
		if (offset >= documents.size()) {
			return new ArrayList<>();
		}
		// Both ends are clamped to what is held, and a copy is returned so callers cannot change
		// the cache.
		return new ArrayList<>(documents.subList(Math.max(0, offset), Math.min(documents.size(), offset + limit)));
	}

	int getTotalCount() {
		return documents.size();
	}

	void clear() {
		documents.clear();
	}

	/**
	 * The new document takes the old one's position; nothing changes when the old document is not
	 * held.
	 */
	void replace(DocumentAttribute oldDocument, DocumentAttribute newDocument) {
		int index = documents.indexOf(oldDocument);
		if (index >= 0) {
			documents.set(index, newDocument);
		}
	}

	/**
	 * Only the first equal document goes; the documents after it move down one position.
	 */
	void remove(DocumentAttribute document) {
		documents.remove(document);
	}

	void removeItem(DocumentAttribute document) {
		remove(document);
	}
}
