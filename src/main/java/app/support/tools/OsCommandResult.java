package app.support.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import app.utils.Marker;

/**
 * How an OS command ended: its outcome, its exit code when it finished on its own, and the output
 * kept.
 */
public final class OsCommandResult {

	private final List<String> command;
	private final Outcome outcome;
	private final Integer exitCode;
	private final String output;
	private final boolean truncated;
	private final String error;

	private OsCommandResult(List command, Outcome outcome, Integer exitCode, String output,
			boolean truncated, String error) {
		List<String> copy = new ArrayList<>();
		if (command != null) {
			for (Object argument : command) {
				// Each argument is kept as text. A null argument becomes an empty string, and a
				// null command becomes an empty list.
				copy.add(Objects.toString(argument, ""));
			}
		}
		// Immutable, so the report cannot change the command after the fact.
		this.command = List.copyOf(copy);
		this.outcome = outcome;
		this.exitCode = exitCode;
		// A null output becomes an empty string, so describe and isSuccess callers never meet
		// null.
		this.output = output == null ? "" : output;
		this.truncated = truncated;
		this.error = error;
	}

	static OsCommandResult completed(List command, int exitCode, String output, boolean truncated) {
		return new OsCommandResult(command, Outcome.COMPLETED, exitCode, output, truncated, null);
	}

	static OsCommandResult timedOut(List command, String output, boolean truncated) {
		// There is no exit code: the process was killed before it ended on its own.
		return new OsCommandResult(command, Outcome.TIMED_OUT, null, output, truncated, "timed out");
	}

	static OsCommandResult interrupted(List command, String output, boolean truncated) {
		return new OsCommandResult(command, Outcome.INTERRUPTED, null, output, truncated, "interrupted");
	}

	/** Refused by the validator before anything was started. */
	static OsCommandResult rejected(List command, String reason) {
		// Nothing ran, so there is no output and no exit code, only the validator's reason.
		return new OsCommandResult(command, Outcome.FAILED, null, "", false, reason);
	}

	/** The process could not be started; only the exception's class is kept. */
	static OsCommandResult failedToStart(List command, Exception exception) {
		return new OsCommandResult(command, Outcome.FAILED, null, "", false,
				"could not start: " + exception.getClass().getSimpleName());
	}

	public List<String> getCommand() {
		return command;
	}

	public Outcome getOutcome() {
		return outcome;
	}

	/** The exit code, present only when the command finished on its own. */
	public OptionalInt getExitCode() {
		return exitCode == null ? OptionalInt.empty() : OptionalInt.of(exitCode);
	}

	public String getOutput() {
		return output;
	}

	public boolean isTruncated() {
		return truncated;
	}

	/** True when the command finished on its own with exit code 0. */
	public boolean isSuccess() {
		// Only completed sets COMPLETED, and it always supplies an exit code, so this unboxing
		// never meets null.
		return outcome == Outcome.COMPLETED && exitCode == 0;
	}

	/** The outcome, exit code or error, then the output: the reply shown in the report. */
	String describe() {
		StringBuilder text = new StringBuilder();
		// A completed run gives, for example, "COMPLETED, exit code 1" with the output on the next
		// line. A timeout gives "TIMED_OUT, timed out".
		text.append(outcome);
		if (exitCode != null) {
			text.append(", exit code ").append(exitCode);
		}
		if (error != null) {
			text.append(", ").append(error);
		}
		// Blank output adds no line.
		if (!output.isBlank()) {
			text.append('\n').append(output);
		}
		return text.toString();
	}

	/**
	 * How the command finished.
	 */
	public enum Outcome implements Marker {

		/** The command finished on its own, even if it reported a non-zero exit code. */
		COMPLETED,

		/** The command did not finish within the timeout and was killed. */
		TIMED_OUT,

		/** The command could not be started, or was refused before it ran. */
		FAILED,

		/** The caller's thread was interrupted while waiting. */
		INTERRUPTED
	}
}
