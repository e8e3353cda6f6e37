package app.support.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

/**
 * The implementation of {@code CommandRunner#run(java.util.List, java.time.Duration, int)}.
 */
public class DefaultCommandRunner implements CommandRunner {

	/** How long to wait for the output reader to finish once the process ended. */
	private static final long outputJoinMillis = 1_000L;
	
	/** How often the process' descendants are remembered while it runs. */
	private static final long pollMillis = 50L;
	
	/** The charset a command's output is decoded with. */
	private final Charset charset;

	/**
	 * Creates a runner that decodes output with the native encoding.
	 */
	public DefaultCommandRunner() {
		// On a JVM that lacks the native.encoding property, the value is null and charsetFor falls
		// back to the default charset.
		this(charsetFor(System.getProperty("native.encoding")));
	}

	/**
	 * @param charset the charset a command's output is decoded with.
	 */
	public DefaultCommandRunner(Charset charset) {
		this.charset = charset;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OsCommandResult run(List command, Duration timeout, int outputLimit) {
		// A rejected command never reaches ProcessBuilder, so nothing is started.
		Optional<String> preventiveError = CommandValidator.validate(command);
		if (preventiveError.isPresent()) {
			return OsCommandResult.rejected(command, preventiveError.get());
		}
		Process process;
		try {
			// Stderr is merged into stdout so that one reader drains both. A second pipe that
			// nobody reads could fill up and stall the process.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
		} catch (IOException | RuntimeException exception) {
			// Only the program's file name and the exception's class are logged, not the arguments
			// or the message.
			Logger.debug("Could not start {0}: {1}", new File((String) command.get(0)).getName(), exception.getClass().getSimpleName());
			return OsCommandResult.failedToStart(command, exception);
		}
		// A negative limit becomes 0: nothing is kept, and any output marks the result truncated.
		return runProcess(command, process, timeout, Math.max(0, outputLimit));
	}

	/**
	 * Maps an encoding name to a charset, falling back to the JVM default.
	 * 
	 * @param encoding from {@code System#getProperty(String)} with native.encoding.
	 * 
	 * @return a charset for the encoding name, or Charset.defaultCharset() if encoding is invalid.
	 */
	static Charset charsetFor(String encoding) {
		if (encoding != null) {
			try {
				return Charset.forName(encoding);
			} catch (IllegalArgumentException exception) {
				// An encoding Java does not know: keep the JVM default rather than failing.
				Logger.debug(exception, "Unknown native encoding {0}", encoding);
			}
		}
		return Charset.defaultCharset();
	}

	/**
	 * The order matters. Input is closed and the reader is running before the wait begins, so
	 * output is drained while the process runs instead of filling the pipe until the timeout.
	 */
	private OsCommandResult runProcess(List command, Process process, Duration timeout, int outputLimit) {
		// A command that waits for input must see end of input, not block until it is killed. There is nothing to send.
		closeInput(process);
		// descendants() lists only processes still linked to the parent. Remembering them while it
		// runs lets killTree reach the ones that outlive it.
		Set<ProcessHandle> knownDescendants = new HashSet<>();
		OutputCollector collector = new OutputCollector(process.getInputStream(), outputLimit);
		Thread reader = new Thread(collector, "os-command-output");
		reader.setDaemon(true);
		reader.start();
		try {
			boolean exitedInTime = waitCollecting(process, timeoutNanos(timeout), knownDescendants);
			if (!exitedInTime) {
				killTree(process, knownDescendants);
			}
			boolean truncated = awaitOutput(process, reader, collector, knownDescendants);
			// exitValue() is called only when the process exited; on a timeout it would throw.
			return exitedInTime
					? OsCommandResult.completed(command, process.exitValue(), collector.text(charset), truncated)
					: OsCommandResult.timedOut(command, collector.text(charset), truncated);
		} catch (InterruptedException exception) {
			// The process is killed and the output closed to free the reader, then the interrupt
			// flag is restored for the caller.
			killTree(process, knownDescendants);
			closeOutput(process);
			Thread.currentThread().interrupt();
			return OsCommandResult.interrupted(command, collector.text(charset), collector.isTruncated());
		}
	}

	/**
	 * @param timeout the command's timeout.
	 * 
	 * @return the timeout in nanoseconds, at least one millisecond.
	 */
	private static long timeoutNanos(Duration timeout) {
		// A null timeout is treated as one millisecond.
		if (timeout == null) {
			return TimeUnit.MILLISECONDS.toNanos(1);
		}
		try {
			// Zero or negative durations are raised to 1 ms. A duration too long for a long in
			// nanoseconds, about 292 years, overflows and becomes Long.MAX_VALUE.
			return Math.max(TimeUnit.MILLISECONDS.toNanos(1), timeout.toNanos());
		} catch (ArithmeticException exception) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Waits for the process while remembering its descendants, because killing only the direct process
	 * leaves whatever it spawned running.
	 *
	 * @return whether the process finished on its own before the timeout elapsed.
	 */
	private static boolean waitCollecting(Process process, long timeoutNanos, Set<ProcessHandle> knownDescendants)
			throws InterruptedException {
		long start = System.nanoTime();
		long remaining = timeoutNanos;
		while (remaining > 0L) {
			// Waits in slices of at most 50 ms and samples descendants between them. A 120 ms
			// timeout waits 50, 50, then about 20.
			long slice = Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(pollMillis));
			boolean exited = process.waitFor(slice, TimeUnit.NANOSECONDS);
			if (exited) {
				return true;
			}
			process.descendants().forEach(knownDescendants::add);
			// Remaining time comes from the clock, not from subtracting slices, so a late wake-up
			// never stretches the total.
			remaining = timeoutNanos - (System.nanoTime() - start);
		}
		return false;
	}

	/**
	 * @return whether the output was truncated.
	 */
	private static boolean awaitOutput(Process process, Thread reader, OutputCollector collector,
			Set<ProcessHandle> knownDescendants) throws InterruptedException {
		// Waits at most one second. The reader can stay blocked when a descendant inherited the
		// pipe.
		reader.join(outputJoinMillis);
		if (reader.isAlive()) {
			// The result is reported truncated because the reader never reached the end of the
			// output.
			killTree(process, knownDescendants);
			// Closing the stream wakes the reader if a descendant held the pipe open after the kill.
			closeOutput(process);
			// The reader is daemon: if it stays inside a blocking read, it must not block the caller.
			return true;
		}
		return collector.isTruncated();
	}

	/**
	 * Kills the process and every known process it spawned. Its current descendants are added to the
	 * known ones first.
	 */
	private static void killTree(Process process, Set<ProcessHandle> knownDescendants) {
		process.descendants().forEach(knownDescendants::add);
		// Every remembered descendant still alive is killed before the direct process.
		knownDescendants.stream().filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	/**
	 * Closes the command's input, so that a command that reads from it sees end of input at once
	 * instead of blocking until it is killed. Nothing is ever written to it.
	 */
	private static void closeInput(Process process) {
		try {
			process.getOutputStream().close();
		} catch (IOException exception) {
			// The input may already be closed: there is nothing left to do about it.
			Logger.debug(exception, "The input of a command was already closed");
		}
	}

	/**
	 * Closes the command's output, to wake a reader a descendant may still hold open after the
	 * direct process was killed.
	 */
	private static void closeOutput(Process process) {
		try {
			process.getInputStream().close();
		} catch (IOException exception) {
			// The reader may have closed the stream itself: there is nothing left to do about it.
			Logger.debug(exception, "The output of a command was already closed");
		}
	}

}
