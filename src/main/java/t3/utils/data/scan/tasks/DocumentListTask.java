package t3.utils.data.scan.tasks;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.bson.Document;

import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;
import t3.utils.transfer.task.source.RowSource;

/**
 * Reads documents that are already in memory (selected documents, an array, a fetched page) instead
 * of running a query. Driver documents are turned into document trees as they are read.
 */
public class DocumentListTask implements RowSource {

	/**
	 * The list is not copied; it is read as it stands when open() runs, and toString sizes it
	 * again.
	 */
	private final List<?> documents;
	private final String label;
	/**
	 * Null until opened and again after close; hasNext() then opens a fresh iterator from the
	 * first document.
	 */
	private Iterator<?> next;

	public DocumentListTask(List<?> documents) {
		this(documents, null);
	}

	/** @param label what the documents are, e.g. "Array"; null when they need no name */
	public DocumentListTask(List<?> documents, String label) {
		this.documents = documents;
		this.label = label;
	}

	@Override
	public void open() {
		// Restarts from the first document, even when called in the middle of reading.
		next = documents.iterator();
	}

	@Override
	public boolean hasNext() {
		if (next == null) {
			open();
		}
		return next.hasNext();
	}

	@Override
	public DocumentAttribute next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return toAttribute(next.next());
	}

	/** A document of the list as a document tree: trees as they are, driver documents converted. */
	public static DocumentAttribute toAttribute(Object document) {
		if (document instanceof DocumentAttribute attribute) {
			return attribute;
		}
		if (document instanceof Document bson) {
			return JsonDocumentReader.fromDocument(bson);
		}
		// Anything else fails, null included; the message names the class or says null.
		throw new IllegalArgumentException("Not a document: " + (document == null ? null : document.getClass().getName()));
	}

	@Override
	public void close() {
		next = null;
	}

	@Override
	public String toString() {
		// For example "Array (3)" for three documents with that label, or "Documents (3)" without
		// one.
		return (label == null ? "Documents" : label) + " (" + documents.size() + ")";
	}
}
