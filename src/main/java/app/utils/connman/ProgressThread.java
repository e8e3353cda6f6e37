package app.utils.connman;

/**
 * The progress dialog's worker: shows the queued step updates while the dialog is open.
 */
class ProgressThread extends Thread {

	final ProgressTrackerDialog owner;

	ProgressThread(ProgressTrackerDialog owner, Runnable body, String name) {
		super(body, name);
		this.owner = owner;
		// Daemon, so a worker still waiting for entries does not keep the JVM from exiting.
		setDaemon(true);
	}
}
