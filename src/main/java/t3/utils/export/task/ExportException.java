/*
 * Unchecked export error; the cause-only constructor copies the cause's message and needs a
 * non-null cause.
 */
package t3.utils.export.task;

public class ExportException extends RuntimeException {
	
	public ExportException(String message) {
		this(message, null);
	}
	
	public ExportException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
	
	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
