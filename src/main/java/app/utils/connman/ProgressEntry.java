package app.utils.connman;

import java.util.Objects;

/**
 * One update of a step shown by the progress dialog: the step started (no result yet), ended
 * (with or without success) or, for the last entry, the whole operation finished. Entries of the
 * same step are equal, so the dialog updates that step's row.
 */
final class ProgressEntry {

	final String name;
	/** null while the step runs. */
	final Boolean success;
	final Throwable failure;
	final boolean ignored;
	final boolean finished;

	ProgressEntry(String name, Boolean success, Throwable failure, boolean ignored, boolean finished) {
		// A null name is stored as empty, so it counts as the same step as an empty name.
		this.name = name == null ? "" : name;
		this.success = success;
		this.failure = failure;
		this.ignored = ignored;
		this.finished = finished;
	}

	static ProgressEntry finishedEntry() {
		return new ProgressEntry("", Boolean.TRUE, null, false, true);
	}

	@Override
	public boolean equals(Object o) {
		// Success, failure and ignored are left out so a step's end entry equals its start entry;
		// the finished entry never equals a step entry.
		return o instanceof ProgressEntry other && other.finished == finished && Objects.equals(other.name, name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, finished);
	}

	@Override
	public String toString() {
		return name + " [" + (success == null ? "in progress" : success ? "ok" : "failed") + (ignored ? ", ignored" : "") + "]";
	}
}
