package t3.utils.exporting.tasks.impl;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.mongodb.client.MongoCursor;

import t3.utils.document.DocumentAttribute;
import t3.utils.data.scan.tasks.DocumentListTask;
import t3.utils.transfer.task.source.RowSource;

/**
 * Reads the result of a query that already ran: first the documents that were fetched for display,
 * then the rest from the query's open cursor. Closing closes the cursor.
 */
public class CursorExportTask implements RowSource {

	private final List<?> fetched;
	private final MongoCursor<?> cursor;
	private Iterator<?> next;

	/** @param cursor the cursor positioned after the fetched documents; null when there are no more */
	public CursorExportTask(List<?> fetched, MongoCursor<?> cursor) {
		this.fetched = fetched;
		this.cursor = cursor;
	}

	@Override
	public void open() {
		// Calling open again restarts the fetched list but not the cursor, which only moves
		// forward.
		next = fetched.iterator();
	}

	@Override
	public boolean hasNext() {
		// Callers may skip open(); the first hasNext() then starts on the fetched list.
		if (next == null) {
			open();
		}
		// Fetched documents come first; the cursor is read only after they run out, and never when
		// it is null.
		return next.hasNext() || (cursor != null && cursor.hasNext());
	}

	@Override
	public DocumentAttribute next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return DocumentListTask.toAttribute(next.hasNext() ? next.next() : cursor.next());
	}

	@Override
	public void close() {
		if (cursor != null) {
			cursor.close();
		}
	}
}
