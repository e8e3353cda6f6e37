/*
 * Unchecked query error. The operation form formats the operation, the cause's message and the
 * query text, so its cause must be non-null.
 */
package app.veltavio;

public class QueryException extends RuntimeException {
	
	public QueryException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public QueryException(String operation, String query, Throwable cause) {
		super(String.format("Unable to execute %s: %s\n\n%s", operation, cause.getMessage(), query), cause);
	}
	
	public QueryException(String s) {
		super(s);
	}

}
