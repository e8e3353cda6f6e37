package t3.utils.transfer.task.source;

import t3.utils.document.DocumentAttribute;

/**
 * Documents read one after the other for a transfer: opened, read, closed.
 */
public interface RowSource extends AutoCloseable {

	/**
	 * Opens the reading; hasNext and next follow the Iterator rules.
	 */
	void open();

	boolean hasNext();

	DocumentAttribute next();

	/**
	 * Declares no checked exception, so try-with-resources needs no catch.
	 */
	@Override
	void close();
}
