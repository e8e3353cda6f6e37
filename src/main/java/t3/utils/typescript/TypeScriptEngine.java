package t3.utils.typescript;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.pmw.tinylog.Logger;

/**
 * <p>The JavaScript engine that runs the TypeScript tooling, on a thread of its own. It is started
 * early in the background and warmed up, so that its first real use does not wait for it.
 *
 * <p>The engine is looked up through {@code javax.script}; when the runtime offers no JavaScript
 * engine, the start fails and {@link #getLastError()} says why.
 */
public final class TypeScriptEngine {

	private static final TypeScriptEngine instance = new TypeScriptEngine();
	/**
	 * A plain loop that gives the engine work before real use; its result is dropped.
	 */
	private static final String WARMUP_SCRIPT = "var sum = 0; for (var i = 0; i < 10000; i++) { sum += i; } sum;";

	private ExecutorService thread;
	/**
	 * Set on the engine thread and read from others, hence volatile.
	 */
	private volatile ScriptEngine engine;
	private volatile Throwable lastError;

	private TypeScriptEngine() {
	}

	public static TypeScriptEngine getInstance() {
		return instance;
	}

	/** Starts the engine on its thread; the callback is told whether that worked. */
	public synchronized void start(Consumer<Boolean> callback) {
		// The thread is made once. A second start queues another lookup on it, and the callback is
		// called again.
		if (thread == null) {
			thread = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "TypeScriptEngine");
				// A daemon thread, so it does not keep the program running at exit.
				t.setDaemon(true);
				return t;
			});
		}
		thread.execute(() -> {
			try {
				// Null when the runtime has no engine under that name.
				ScriptEngine found = new ScriptEngineManager().getEngineByName("javascript");
				if (found == null) throw new IllegalStateException("No JavaScript engine is available in this runtime");
				engine = found;
				// The callback runs on the engine thread, not the caller's.
				callback.accept(true);
			} catch (Throwable e) {
				lastError = e;
				callback.accept(false);
			}
		});
	}

	/** Runs one warm-up script on the engine; call only after a successful start. */
	public void runWarmupCycle() {
		try {
			// Any failure, including no engine after a failed start, is logged and kept, not
			// thrown.
			engine.eval(WARMUP_SCRIPT);
		} catch (Exception e) {
			lastError = e;
			Logger.debug(e, "Warm-up cycle failed");
		}
	}

	public void finishWarmup() {
		Logger.debug("TypeScriptEngine warmed up");
	}

	/** Stops the engine's thread; the callback is told whether it ended in time. */
	public synchronized void stop(Consumer<Boolean> callback) {
		if (thread == null) {
			callback.accept(true);
			return;
		}
		// This interrupts a running lookup and drops queued starts, whose callbacks then never
		// run.
		thread.shutdownNow();
		boolean ok;
		try {
			// Reports false when the thread is still running after two seconds.
			ok = thread.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
			lastError = e;
			ok = false;
		}
		// Cleared even when the thread did not end in time, so the next start makes a fresh
		// thread.
		thread = null;
		engine = null;
		callback.accept(ok);
	}

	public Throwable getLastError() {
		return lastError;
	}
}
