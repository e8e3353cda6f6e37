package t3.utils.tasks.base;

/**
 * The completing half of an operation, run on the UI thread once its {@link AbstractCommand} has
 * finished: {@link #run()} reads the outcome (the failure, the affected count and the result
 * value) that {@link #complete(AbstractCommand)} copied over.
 */
public abstract class AbstractTask implements Runnable {

	/** Documents the operation changed or read. */
	protected long affectedCount;
	private Throwable error;
	private Object value;

	/** Takes over the outcome of the finished command. */
	public AbstractTask complete(AbstractCommand command) {
		// The command's outcome replaces this task's, including a null error that clears an
		// earlier one.
		setError(command.getError());
		setCount(command.getAffectedCount());
		setResult(command.getResult());
		// Returns this so the call can be chained.
		return this;
	}

	public boolean hasFailed() {
		return error != null;
	}

	public boolean isFailed() {
		return hasFailed();
	}

	public Throwable getError() {
		return error;
	}

	public Throwable getFailure() {
		return error;
	}

	public Throwable failure() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	/** The failure's message, or an empty text when there is none. */
	public String getErrorMessage() {
		if (error == null) {
			return "";
		}
		// Falls back to toString when the message is null, so the text at least names the
		// exception class.
		return error.getMessage() == null ? error.toString() : error.getMessage();
	}

	/** Replaces the failure (a later, fuller report of it). */
	public void addError(Throwable error) {
		this.error = error;
	}

	public void setCount(long count) {
		this.affectedCount = count;
	}

	public long getCount() {
		return affectedCount;
	}

	public void setResult(Object value) {
		this.value = value;
	}

	public boolean hasValue() {
		// A null result counts as no value.
		return value != null;
	}

	public Object currentValue() {
		return value;
	}
}
