package t3.tasks.ui;

import java.util.function.BooleanSupplier;

/**
 * Which extra save targets a task editor offers: files on disk always, a remote server when the
 * editor supports it.
 */
public final class TaskFeatures {

	private final boolean remote;
	private final NameSelector remoteStore;

	public TaskFeatures(boolean remote, NameSelector remoteStore) {
		this.remote = remote;
		this.remoteStore = remoteStore;
	}

	/** Open from disk and save to disk. */
	public boolean canUseDisk() {
		// Disk is always offered, whatever the flags.
		return true;
	}

	/** Whether the remote save is offered: the editor supports it and the condition holds. */
	public boolean supports(BooleanSupplier condition) {
		// The condition is evaluated only when remote is set and a store exists.
		return remote && remoteStore != null && condition.getAsBoolean();
	}

	/** What the remote save menu asks for the task's name and readiness. */
	public NameSelector getMenuContext() {
		// May be null; supports returns false in that case.
		return remoteStore;
	}
}
