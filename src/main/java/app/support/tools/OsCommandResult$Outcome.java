package app.support.tools;

import app.utils.Marker;

/**
 * How the command finished.
 */
public enum OsCommandResult$Outcome implements Marker {

	/** The command finished on its own, even if it reported a non-zero exit code. */
	COMPLETED,

	/** The command did not finish within the timeout and was killed. */
	TIMED_OUT,

	/** The command could not be started, or was refused before it ran. */
	FAILED,

	/** The caller's thread was interrupted while waiting. */
	INTERRUPTED
}
