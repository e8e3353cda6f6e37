package app.utils;

/**
 * Thrown when the user stops a running operation.
 */
public class OperationInterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes up through code that declares no exceptions.
	 */
	public OperationInterruptedException() {
		super("The operation was stopped by the user.");
	}

	public OperationInterruptedException(String message) {
		super(message);
	}
}
