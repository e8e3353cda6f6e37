/*
 * Carries the exception that ended a failed access manager call, as the Left side of
 * AccessManagerClient's results.
 */
package app.session.accessmanager;

public class ErrorResult {

	private final Throwable error;

	public ErrorResult(Throwable error) {
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}
}
