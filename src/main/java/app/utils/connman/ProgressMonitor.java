package app.utils.connman;

/**
 * Receives the named steps of a long operation such as connecting (resolving DNS, opening
 * tunnels, authenticating); the progress dialog lists them as they start and end.
 */
public interface ProgressMonitor {

	void startStep(String name);

	/**
	 * @param success whether the step worked
	 * @param failure the reason when it did not, or null
	 * @param ignoreFailure a failed step that does not fail the whole operation
	 */
	void endStep(String name, boolean success, Throwable failure, boolean ignoreFailure);

	String getCurrentStep();

	void finish();

	/** Whether the user already dismissed the progress display, so it is not shown again. */
	default boolean isReady() {
		// Unless overridden, the display counts as never dismissed.
		return false;
	}

	default void beginTask(String name) {
		startStep(name);
	}

	default void beginActivity(String name) {
		startStep(name);
	}

	/**
	 * Ends the step without a failure cause.
	 */
	default void endTask(String name, boolean success, boolean ignoreFailure) {
		endStep(name, success, null, ignoreFailure);
	}

	default void endActivity(String name, boolean success, boolean ignoreFailure) {
		endStep(name, success, null, ignoreFailure);
	}

	/**
	 * Starts a new step; it does not rename the current one.
	 */
	default void setTaskName(String name) {
		startStep(name);
	}

	/** A monitor that records nothing, for connections opened without a dialog. */
	ProgressMonitor NONE = new ProgressMonitor() {
		@Override
		public void startStep(String name) {
		}

		@Override
		public void endStep(String name, boolean success, Throwable failure, boolean ignoreFailure) {
		}

		@Override
		public String getCurrentStep() {
			// Empty rather than null, like ProgressQueue before any step has started.
			return "";
		}

		@Override
		public void finish() {
		}
	};
}
