package t3.searchindex;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import com.mongodb.MongoCommandException;

/**
 * A search index command that failed: the error it failed with, without the wrappers of the
 * future it ran in.
 */
public class CommandFailure {

	private final Throwable error;

	public CommandFailure(Throwable error) {
		// Unwrapped once here, so callers and getDescription see the cause rather than the
		// future's wrapper.
		this.error = unwrap(error);
	}

	/** The error itself, without CompletionException or ExecutionException around it. */
	public Throwable getUnwrappedError() {
		return error;
	}

	/** A one-line description for the user: the server's message of a command error, or the error's message. */
	public String getDescription() {
		if (error == null) {
			return "Unknown error";
		}
		if (error instanceof MongoCommandException) {
			MongoCommandException commandError = (MongoCommandException) error;
			// Reads as "server message (CodeName code)".
			return commandError.getErrorMessage() + " (" + commandError.getErrorCodeName() + " " + commandError.getErrorCode() + ")";
		}
		return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
	}

	private static Throwable unwrap(Throwable error) {
		Throwable result = error;
		// Peels nested wrappers and stops at a wrapper without a cause, which is then kept. A null
		// error stays null and is described as "Unknown error".
		while ((result instanceof CompletionException || result instanceof ExecutionException) && result.getCause() != null) {
			result = result.getCause();
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getDescription() + "]";
	}
}
