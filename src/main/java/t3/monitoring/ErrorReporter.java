package t3.monitoring;

import org.bson.Document;

import t3.common.error.handler.CrashHandler;
import t3.utils.telemetry.TelemetryClient;

/**
 * Reports the errors of this session that reach the crash handler to the telemetry server: the
 * exception types and their stack frames, without messages (they may hold user data).
 */
public final class ErrorReporter {

	private static final ErrorReporter instance = new ErrorReporter();
	private static final int MAX_FRAMES = 30;

	private boolean enabled;
	private boolean started;

	private ErrorReporter() {
	}

	public static ErrorReporter getInstance() {
		return instance;
	}

	/** Reads whether the user allows reports; call before {@link #start()}. */
	public void configure() {
		// Read once; a later change of the setting takes effect only after configure is called
		// again, and does not remove a listener already added.
		enabled = TelemetryClient.isEnabled();
	}

	public synchronized void start() {
		// The listener is added at most once; while disabled nothing is added, so a start after
		// enabling still works.
		if (!enabled || started) return;
		started = true;
		CrashHandler.INSTANCE.addListener(this::report);
	}

	private void report(Throwable e) {
		Document error = new Document("type", e.getClass().getName());
		java.util.List<String> frames = new java.util.ArrayList<>();
		StackTraceElement[] trace = e.getStackTrace();
		// At most 30 frames, from the top of the stack; the message is never sent.
		for (int i = 0; i < Math.min(trace.length, MAX_FRAMES); i++) frames.add(trace[i].toString());
		error.append("frames", frames);
		// Only the class name of the direct cause, without its message or frames.
		if (e.getCause() != null) error.append("cause", e.getCause().getClass().getName());
		TelemetryClient.send("errors", error);
	}
}
