package t3.utils.state;

import org.pmw.tinylog.Logger;

/**
 * A part of the user interface whose state is saved with the session and built back when the
 * program starts again. The object gives its state as a {@link CompositeBase}; the state builds
 * the object back from the live arguments of a {@link CompositeKind}. The {@link StateManager}
 * keeps the registered objects and writes their states to the state file.
 */
public interface Restorable {

	/** The current state, to be saved. */
	CompositeBase getState();

	/** A fixed key to store the state under, or null for a key of its own. */
	default String getStateId() {
		return null;
	}

	/** Whether the state is written when the program exits. */
	default boolean isSavedOnExit() {
		return true;
	}

	/** The state as the state manager knows it (the current one if not registered). */
	default CompositeBase getDescriptor() {
		// Registered: taken through the manager, with its key and control values set.
		CompositeBase descriptor = StateManager.getInstance().getDescriptor(this);
		return descriptor != null ? descriptor : getState();
	}

	/** Registers this object, so that its state is saved with the session. */
	default void registerRestorable() {
		StateManager.getInstance().register(this);
	}

	default void register() {
		registerRestorable();
	}

	default void registerState() {
		registerRestorable();
	}

	/** True once the object is registered with the state manager. */
	default boolean isInitialized() {
		return StateManager.getInstance().isRegistered(this);
	}

	/** Records the current state now (a disposed widget is forgotten instead). */
	default void storeState() {
		StateManager.getInstance().store(this);
	}

	/** Tells the state manager that the state changed and is to be saved. */
	default void stateChanged() {
		StateManager.getInstance().stateChanged(this);
	}

	/** Registers a new object (one not built back from a saved state). */
	default void initState() {
		registerRestorable();
	}

	default void onCreated() {
		registerRestorable();
	}

	/**
	 * Saves the value of a control with the state, under the key, and gives the control its saved
	 * value when the object is being built back.
	 */
	default void registerControl(org.eclipse.swt.widgets.Control control, String key) {
		StateManager.getInstance().registerControl(this, control, key);
	}

	default void registerWidget(org.eclipse.swt.widgets.Control control, String key) {
		registerControl(control, key);
	}

	default void restoreChild(org.eclipse.swt.widgets.Control control, String key) {
		registerControl(control, key);
	}

	/** Called by a restoring constructor when it has applied the saved state. */
	default void completeRestore() {
	}

	default void onRestored() {
		completeRestore();
	}

	/** Puts the values of the registered controls into the state. */
	default void saveWidgetStates(CompositeBase state) {
		StateManager.getInstance().saveControls(this, state);
	}

	/**
	 * Gives the registered controls the values of the state the object was built back from
	 * again, for controls whose choices were filled in since.
	 */
	default void applyRestoredState() {
		StateManager.getInstance().applyControls(this);
	}

	/** Tells that an old form of the state was read, so the new form is to be saved. */
	default void stateMigrated() {
		stateChanged();
	}

	default void notifyStateChanged() {
		stateChanged();
	}

	/** Called when the object becomes visible. */
	default void onShown() {
	}

	/** Runs a task that changes the state, then records the change. */
	default void execute(Runnable task) {
		runAndNotify(task, this::stateChanged);
	}

	/** Runs the task and then, even if it fails, the notification. */
	default void runAndNotify(Runnable task, Runnable notification) {
		try {
			// The notification runs even when the task throws, and the task's exception still
			// propagates.
			task.run();
		} finally {
			notification.run();
		}
	}

	// ---- building back ----

	/**
	 * Builds back the next saved object of the given type from the session's saved states, or
	 * returns null if there is none (the caller then creates a new one).
	 */
	static <T> T restore(Class<T> type, CompositeKind kind) {
		// Takes the first saved state whose restorable class name equals this type's exactly; a
		// subclass's state does not match.
		return restore(type, StateManager.getInstance().takeSaved(type), kind);
	}

	/** Builds the object back from the given state; null for no state or a failure. */
	static <T> T restore(Class<T> type, CompositeBase state, CompositeKind kind) {
		if (state == null) return null;
		try {
			// While this runs, registerControl calls in the restoring constructor give the
			// controls their saved values.
			Restorable restorable = StateManager.getInstance().restoring(state, () -> state.createRestorable(kind));
			if (restorable == null) return null;
			// A state that builds another type throws here and is handled below; the built object
			// is then not registered.
			T result = type.cast(restorable);
			// Keeps the key it was saved under unless the object has a fixed one; a live object
			// under that key is replaced.
			StateManager.getInstance().register(restorable, state.getKey());
			// Kept so applyRestoredState can apply the control values again later.
			StateManager.getInstance().restoredFrom(restorable, state);
			return result;
		} catch (RuntimeException e) {
			// Any failure only logs and flags a restore error; the caller gets null and creates a
			// new object.
			Logger.error(e, "Could not restore {} from its saved state", type.getSimpleName());
			StateManager.getInstance().setRestoreError();
			return null;
		}
	}

	/** Builds the object back from a state in the form of {@link CompositeBase#toMap()}. */
	@SuppressWarnings("rawtypes")
	static <T> T restore(Class<T> type, java.util.Map stored, CompositeKind kind) {
		if (stored == null) return null;
		try {
			// A map without a class entry gives a null state and so a null result.
			return restore(type, CompositeBase.fromMap(stored), kind);
		} catch (RuntimeException e) {
			Logger.error(e, "Could not read the saved state of a {}", type.getSimpleName());
			StateManager.getInstance().setRestoreError();
			return null;
		}
	}

	static <T> T create(Class<T> type, CompositeKind kind) {
		return restore(type, kind);
	}

	static <T> T create(Class<T> type, CompositeBase state, CompositeKind kind) {
		return restore(type, state, kind);
	}

	static <T> T instantiate(Class<T> type, CompositeBase state, CompositeKind kind) {
		return restore(type, state, kind);
	}

	static <T> T findRestored(Class<T> type, CompositeKind kind) {
		return restore(type, kind);
	}

	/** A new object built from the state of the registered object with the given key. */
	static <T> T createReplacement(Class<T> type, String key, CompositeKind kind) {
		// The live object's state, else its last recorded one; registering the new object under
		// the same key drops the old one from the live list.
		CompositeBase state = StateManager.getInstance().getDescriptor(key);
		return restore(type, state, kind);
	}
}
