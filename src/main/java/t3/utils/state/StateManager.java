package t3.utils.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;
import app.utils.Serializer;

/**
 * Keeps the session state: the states saved by the last session (read from the state file by
 * {@link #load(Path)}, each built back once through {@link Restorable}) and the restorables of this
 * session, whose states {@link #saveState()} writes to the same file. While started, changed states
 * are written every minute; {@link #stop()} writes them a last time.
 */
public final class StateManager {

	static final String RESTORABLE_KEY = CompositeBase.RESTORABLE_KEY;
	static final String CONTROL_PREFIX = "control.";
	/**
	 * The state being built back on this thread; nested restores put back the outer one when done.
	 */
	private static final ThreadLocal<CompositeBase> RESTORING = new ThreadLocal<>();
	private static final long AUTOSAVE_SECONDS = 60;

	private static final StateManager INSTANCE = new StateManager();

	/** Saved states of the last session not yet built back, in saved order. */
	private final List<Map<String, Object>> saved = new ArrayList<>();
	/** Restorables of this session with their keys, in registration order. */
	private final Map<Restorable, String> live = new IdentityHashMap<>();
	/**
	 * The identity map has no order, so this list gives the order states are saved in.
	 */
	private final List<Restorable> order = new ArrayList<>();
	/** Last recorded states by key (of live objects and of those gone that were not closed). */
	private final Map<String, Map<String, Object>> recorded = new LinkedHashMap<>();

	/** Controls whose values are saved with their restorable's state, by key. */
	private final Map<Restorable, Map<String, Control>> controls = new IdentityHashMap<>();
	/** The states restorables of this session were built back from. */
	private final Map<Restorable, CompositeBase> restoredFrom = new IdentityHashMap<>();

	private Path file;
	private boolean restoreError;
	private boolean dirty;
	private ScheduledExecutorService autosave;
	/** The display thread's display: states of restorables that are not widgets are taken there too. */
	private Display uiDisplay;

	private StateManager() {
	}

	public static StateManager getInstance() {
		return INSTANCE;
	}

	/** Reads the saved states of the last session from the file that {@link #saveState()} writes to. */
	public static void load(Path path) {
		INSTANCE.read(path);
	}

	@SuppressWarnings("unchecked")
	private synchronized void read(Path path) {
		file = path;
		saved.clear();
		restoreError = false;
		// No file yet means nothing to restore and no error.
		if (!Files.isRegularFile(path)) return;
		try (InputStream in = Files.newInputStream(path)) {
			Object stored = Serializer.getXStream().fromXML(in);
			// A stored form that is not a list of maps throws ClassCastException and is handled as
			// an unreadable file.
			for (Object entry : (List<Object>) stored) saved.add(new LinkedHashMap<>((Map<String, Object>) entry));
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Could not read the saved state from {}", path);
			// Nothing from a partly read file is restored.
			saved.clear();
			restoreError = true;
		}
	}

	public synchronized boolean hasRestoreError() {
		return restoreError;
	}

	synchronized void setRestoreError() {
		restoreError = true;
	}

	/** Drops the saved states of the last session, so that nothing is built back. */
	public synchronized void reset() {
		saved.clear();
	}

	/** Starts writing changed states in the background. */
	public synchronized void start() {
		// Starting twice keeps the first schedule.
		if (autosave != null) return;
		// Null when not called on a display thread; states of non-widget restorables are then
		// taken on the saving thread.
		uiDisplay = Display.getCurrent();
		autosave = Executors.newSingleThreadScheduledExecutor(BackgroundTask.threadFactory("StateManager"));
		// First write one minute after start; with fixed delay a slow write never overlaps the
		// next one.
		autosave.scheduleWithFixedDelay(() -> {
			if (isDirty()) saveState();
		}, AUTOSAVE_SECONDS, AUTOSAVE_SECONDS, TimeUnit.SECONDS);
	}

	/** Stops the background writing and writes the states a last time; once stopped, it writes no more. */
	public void stop() {
		ScheduledExecutorService executor;
		// Swapped under the lock, so only one stop call does the final write.
		synchronized (this) {
			executor = autosave;
			autosave = null;
		}
		if (executor == null) return;
		// Interrupts a running autosave; the final write below runs on this thread.
		executor.shutdownNow();
		saveState();
	}

	private synchronized boolean isDirty() {
		return dirty;
	}

	// ---- saved states of the last session ----

	/** Takes the next saved state whose restorable is of the given type. */
	synchronized CompositeBase takeSaved(Class<?> type) {
		for (Iterator<Map<String, Object>> it = saved.iterator(); it.hasNext();) {
			Map<String, Object> entry = it.next();
			// An entry without a restorable class never matches.
			if (type.getName().equals(entry.get(RESTORABLE_KEY))) {
				it.remove();
				return toState(entry);
			}
		}
		return null;
	}

	/** Takes the saved state stored under the key. */
	synchronized CompositeBase takeSaved(String key) {
		for (Iterator<Map<String, Object>> it = saved.iterator(); it.hasNext();) {
			Map<String, Object> entry = it.next();
			// The key must not be null.
			if (key.equals(entry.get(CompositeBase.KEY_KEY))) {
				it.remove();
				return toState(entry);
			}
		}
		return null;
	}

	private CompositeBase toState(Map<String, Object> entry) {
		try {
			// A map without a class entry gives null here.
			return CompositeBase.fromMap(entry);
		} catch (RuntimeException e) {
			Logger.error(e, "Could not read a saved state");
			// Reached only from takeSaved, so the lock is held.
			restoreError = true;
			return null;
		}
	}

	// ---- controls ----

	/** Runs the building back of an object from the given state. */
	<T> T restoring(CompositeBase state, java.util.function.Supplier<T> work) {
		CompositeBase outer = RESTORING.get();
		RESTORING.set(state);
		try {
			return work.get();
		} finally {
			// Putting back the outer state lets nested restores see their own, and a failure
			// leaves no state behind.
			RESTORING.set(outer);
		}
	}

	/** Saves the control's value with the restorable's state; gives it the value being restored. */
	public void registerControl(Restorable restorable, Control control, String key) {
		synchronized (this) {
			// A second control under the same key replaces the first.
			controls.computeIfAbsent(restorable, r -> new LinkedHashMap<>()).put(key, control);
		}
		CompositeBase state = RESTORING.get();
		// The control keeps its created value unless it is being built back from a state holding
		// its key.
		if (state != null && state.containsKey(CONTROL_PREFIX + key)) setValue(control, state.get(CONTROL_PREFIX + key));
	}

	/** Puts the values of the restorable's registered controls into the state. */
	public void saveControls(Restorable restorable, CompositeBase state) {
		Map<String, Control> registered;
		synchronized (this) {
			registered = controls.get(restorable);
			// Copied under the lock, so the controls are read without holding it.
			registered = registered == null ? Map.of() : new LinkedHashMap<>(registered);
		}
		registered.forEach((name, control) -> {
			if (!control.isDisposed()) state.put(CONTROL_PREFIX + name, valueOf(control));
		});
	}

	/**
	 * Gives the restorable's registered controls the values of the state it was built back from
	 * again (for controls whose choices were filled in after the building back).
	 */
	public void applyControls(Restorable restorable) {
		CompositeBase state;
		Map<String, Control> registered;
		synchronized (this) {
			state = restoredFrom.get(restorable);
			registered = controls.get(restorable);
			registered = registered == null ? Map.of() : new LinkedHashMap<>(registered);
		}
		// Only an object built back from a state has values to apply again.
		if (state == null) return;
		registered.forEach((name, control) -> {
			if (state.containsKey(CONTROL_PREFIX + name)) setValue(control, state.get(CONTROL_PREFIX + name));
		});
	}

	/** Remembers the state the restorable was built back from. */
	synchronized void restoredFrom(Restorable restorable, CompositeBase state) {
		restoredFrom.put(restorable, state);
	}

	private static Object valueOf(Control control) {
		// Combo and text controls give their text, Button and Spinner their selection; any other
		// control gives null, which setValue ignores.
		if (control instanceof Combo c) return c.getText();
		if (control instanceof Text t) return t.getText();
		if (control instanceof StyledText t) return t.getText();
		if (control instanceof Button b) return b.getSelection();
		if (control instanceof Spinner s) return s.getSelection();
		return null;
	}

	private static void setValue(Control control, Object value) {
		// A Button takes only a Boolean and a Spinner only an Integer; other value types are
		// ignored.
		if (value == null || control.isDisposed()) return;
		if (control instanceof Combo c) c.setText(value.toString());
		else if (control instanceof Text t) t.setText(value.toString());
		else if (control instanceof StyledText t) t.setText(value.toString());
		else if (control instanceof Button b && value instanceof Boolean v) b.setSelection(v);
		else if (control instanceof Spinner s && value instanceof Integer v) s.setSelection(v);
	}

	// ---- restorables of this session ----

	/** Registers a restorable under its fixed key or a new one. */
	public void register(Restorable restorable) {
		register(restorable, null);
	}

	/** Registers a restorable under its fixed key, else the given key, else a new one. */
	public synchronized void register(Restorable restorable, String key) {
		// Registering again keeps the first key.
		if (live.containsKey(restorable)) return;
		// A fixed key wins over the given one.
		String k = restorable.getStateId() != null ? restorable.getStateId() : key;
		if (k == null) k = java.util.UUID.randomUUID().toString();
		// a replacement takes over the key of the object it replaces
		for (Iterator<Restorable> it = order.iterator(); it.hasNext();) {
			Restorable other = it.next();
			if (k.equals(live.get(other))) {
				it.remove();
				live.remove(other);
			}
		}
		live.put(restorable, k);
		order.add(restorable);
		// The new object is written at the next autosave.
		dirty = true;
	}

	public synchronized boolean isRegistered(Restorable restorable) {
		return live.containsKey(restorable);
	}

	/** The current state of the registered restorable, or null if it is not registered. */
	public CompositeBase getDescriptor(Restorable restorable) {
		String key;
		synchronized (this) {
			key = live.get(restorable);
		}
		return key == null ? null : capture(restorable, key);
	}

	/** The state stored under the key: that of the live restorable, else the last recorded one. */
	public CompositeBase getDescriptor(String key) {
		Restorable restorable = null;
		Map<String, Object> last;
		synchronized (this) {
			// At most one live object holds a key, since register drops any earlier one.
			for (Map.Entry<Restorable, String> e : live.entrySet())
				if (e.getValue().equals(key)) restorable = e.getKey();
			last = recorded.get(key);
		}
		if (restorable != null) return capture(restorable, key);
		// Read back into a new state, so changes to it do not reach the recorded map.
		return last == null ? null : CompositeBase.fromMap(last);
	}

	/** Records the current state of a restorable; a disposed widget is forgotten instead. */
	public void store(Restorable restorable) {
		String key;
		synchronized (this) {
			key = live.get(restorable);
			if (key == null) return;
			// A disposed widget has no state to take; its recorded state is dropped as well, so
			// the next save leaves it out.
			if (restorable instanceof Widget w && w.isDisposed()) {
				live.remove(restorable);
				order.remove(restorable);
				controls.remove(restorable);
				restoredFrom.remove(restorable);
				recorded.remove(key);
				dirty = true;
				return;
			}
		}
		CompositeBase state = capture(restorable, key);
		if (state != null) record(restorable, key, state);
	}

	public synchronized void stateChanged(Restorable restorable) {
		dirty = true;
	}

	private synchronized void record(Restorable restorable, String key, CompositeBase state) {
		// Lets takeSaved(Class) find this state by type in the next session.
		state.setRestorableClass(restorable.getClass().getName());
		// Stored as a new map, so later changes to the state object do not reach the recorded one.
		recorded.put(key, state.toMap());
		dirty = true;
	}

	/** The state of a restorable, taken on the display thread. */
	private CompositeBase capture(Restorable restorable, String key) {
		Map<String, Control> saved;
		synchronized (this) {
			Map<String, Control> registered = controls.get(restorable);
			saved = registered == null ? Map.of() : new LinkedHashMap<>(registered);
		}
		// An array lets the task hand back its result from the display thread.
		CompositeBase[] result = new CompositeBase[1];
		Runnable task = () -> {
			// Checked again on the display thread, as the widget may have been disposed since.
			if (restorable instanceof Widget w && w.isDisposed()) return;
			try {
				result[0] = restorable.getState();
				if (result[0] != null)
					saved.forEach((name, control) -> {
						if (!control.isDisposed()) result[0].put(CONTROL_PREFIX + name, valueOf(control));
					});
			} catch (RuntimeException e) {
				// A failing getState only leaves a null state, so one object does not stop a save.
				Logger.error(e, "Could not take the state of {}", restorable.getClass().getSimpleName());
			}
		};
		// A disposed widget falls back to the display recorded by start.
		Display display = restorable instanceof Widget w && !w.isDisposed() ? w.getDisplay() : uiDisplay;
		// The lock is not held here, so the display thread may call into the manager during
		// syncExec without a deadlock.
		if (display != null && !display.isDisposed() && display.getThread() != Thread.currentThread())
			display.syncExec(task);
		else
			task.run();
		if (result[0] != null) {
			// Set after taking, so the state is stored under the registered key whatever getState
			// gave.
			result[0].setKey(key);
			result[0].setRestorableClass(restorable.getClass().getName());
		}
		return result[0];
	}

	/**
	 * Writes the states of the registered restorables (and the recorded states of those gone, and
	 * the saved states of the last session not built back) to the state file.
	 */
	public void saveState() {
		List<Restorable> restorables;
		synchronized (this) {
			// Nothing is written before load has named the file.
			if (file == null) return;
			restorables = new ArrayList<>(order);
		}
		for (Restorable restorable : restorables) {
			// Not taken now, but a state recorded earlier through store is still written.
			if (!restorable.isSavedOnExit()) continue;
			String key;
			synchronized (this) {
				// Looked up again, as the object may have been dropped since the list was copied.
				key = live.get(restorable);
			}
			if (key == null) continue;
			CompositeBase state = capture(restorable, key);
			if (state != null) record(restorable, key, state);
		}
		List<Map<String, Object>> states;
		Path target;
		synchronized (this) {
			// Recorded states first, then saved states of the last session not built back, unless
			// a state of the same key was recorded.
			states = new ArrayList<>(recorded.values());
			for (Map<String, Object> entry : saved)
				if (!recorded.containsKey(entry.get(CompositeBase.KEY_KEY))) states.add(entry);
			target = file;
			// Cleared before writing, so a change during the write marks the state dirty again for
			// the next autosave.
			dirty = false;
		}
		try {
			// Creates the folder of the state file if it is missing.
			Files.createDirectories(target.toAbsolutePath().getParent());
			// Written to a sibling file and moved over the target, so a failed write leaves the
			// previous file as it was.
			Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp)) {
				Serializer.getXStream().toXML(states, out);
			}
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Could not write the session state to {}", target);
		}
	}
}
