package t3.utils.state;

/**
 * Finds saved states by the key they were stored under.
 */
public final class CompositeRegistry {

	private static final CompositeRegistry INSTANCE = new CompositeRegistry();

	private CompositeRegistry() {
	}

	public static CompositeRegistry getInstance() {
		return INSTANCE;
	}

	public static CompositeRegistry getDefault() {
		return INSTANCE;
	}

	/** The saved state of the last session stored under the key (taken, so it restores once), or null. */
	public CompositeBase lookup(String key) {
		// Taking removes the state, so a second lookup of the same key gives null.
		return StateManager.getInstance().takeSaved(key);
	}

	public CompositeBase getComposite(String key) {
		return lookup(key);
	}

	public CompositeBase getSavedState(String key) {
		return lookup(key);
	}

	/** The state stored under the key: a saved one of the last session, else that of a live object. */
	public CompositeBase findDescriptor(String key) {
		CompositeBase saved = lookup(key);
		// Falls back to the live object only when no saved state of that key is left.
		return saved != null ? saved : StateManager.getInstance().getDescriptor(key);
	}
}
