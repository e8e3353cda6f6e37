package app.support.tools;

import java.time.Duration;
import java.util.List;

/**
 * Executes a single OS command with a timeout, its input closed, and a bounded in-memory buffer
 * for its output.
 * 
 * Threading:
 * 
 * - Never call run from a UI thread callback. The method blocks while the process runs and reads
 * its output.
 */
public interface CommandRunner {

	/**
	 * Maximum number of output bytes kept by default. Bytes past that point are discarded.
	 */
	static final int defaultOutputLimit = 16_384;

	/**
	 * Runs a command with the default output limit.
	 *
	 * @param arguments program path first, then its arguments.
	 * 
	 * @param timeout a non-negative time limit: how long to wait for the command to finish on its
	 *                own. Do not pass a negative timeout.
	 *               
	 * @return the command result. If the command finished on its own before the timeout, its exit
	 *         code is carried with it. On a timeout or interrupt no exit code is carried.
	 *         
	 *         A launch failure or an invalid command carries no exit code either.
	 */
	default OsCommandResult run(List arguments, Duration timeout) {
		// Keeps at most defaultOutputLimit, 16,384 bytes, and marks the result truncated when more
		// was written. The list is raw: its first element is the program path as a String, and the
		// rest are its arguments.
		return run(arguments, timeout, defaultOutputLimit);
	}

	/**
	 * Runs a command with a custom output limit.
	 *
	 * @param arguments program path first, then its arguments.
	 * 
	 * @param timeout a non-negative time limit: how long to wait for the command to finish on its
	 *                own. Do not pass a negative timeout.
	 *               
	 * @param outputLimit a non-negative retention limit: the maximum number of output bytes to keep
	 *                    before discarding the rest.
	 *               
	 * @return the command result. If the command finished on its own before the timeout, its exit
	 *         code is carried with it. On a timeout or interrupt no exit code is carried.
	 *         
	 *         A launch failure or an invalid command carries no exit code either.
	 */
	OsCommandResult run(List arguments, Duration timeout, int outputLimit);
}
