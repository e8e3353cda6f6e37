/*
 * Feeds a list's documents to a transfer in list order and reports the list size as the total for
 * progress.
 */
package t3.utils.conversion.transfer.source;

import java.util.Iterator;
import java.util.List;

import org.bson.Document;

import t3.utils.conversion.transfer.DocumentSource;

/**
 * Transfers the documents of a list.
 */
public class ListSource implements DocumentSource {

	private final List<Document> documents;
	/**
	 * The iterator is made once, at construction, so a source can be traversed only once.
	 */
	private final Iterator<Document> iterator;

	public ListSource(List<Document> documents) {
		this.documents = documents;
		this.iterator = documents.iterator();
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public Document next() {
		return iterator.next();
	}

	@Override
	public long size() {
		return documents.size();
	}
}
