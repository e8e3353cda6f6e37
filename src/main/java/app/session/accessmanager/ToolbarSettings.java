package app.session.accessmanager;

import java.beans.PropertyChangeSupport;
import java.util.Set;

import app.eldanex.gui.GlobalToolBarController;
import t3.utils.settings.SettingsStore;
import t3.utils.settings.SettingsBackend;
import t3.utils.config.settings.observe.ObservableManager;

/**
 * Persists global toolbar preferences.
 *
 * <p>Stores the set of enabled global toolbar item IDs. All items are
 * enabled by default. Singleton backed by a {@code SettingsSection}.
 */
public class ToolbarSettings implements ObservableManager {
	/**
	 * Key used to persist the set of enabled toolbar feature IDs.
	 */
	public static final String ENABLED_ITEMS_KEY = "enabledToolItems";
	
	/**
	 * Name of the settings section; changing it loses previously saved toolbar choices.
	 */
	static final String SETTINGS_KEY = "globalToolbarSettings";

	private final SettingsStore store;
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built instance.
	 */
	private static volatile ToolbarSettings instance;

	private static final Object lock = new Object();

	private ToolbarSettings() {
		store = new SettingsStore(SETTINGS_KEY);
	}

	private ToolbarSettings(SettingsBackend settings) {
		store = new SettingsStore(settings, SETTINGS_KEY);
	}

	/**
	 * Double-checked locking on lock, shared with initialize so a swap and a lazy creation cannot
	 * interleave.
	 */
	public static ToolbarSettings getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ToolbarSettings();
				}
			}
		}
		return instance;
	}

	/**
	 * Swaps to a fresh instance that reads/writes from the given settings store.
	 * Passing {@code null} resets to lazy-init mode where the next call to
	 * {@link #getInstance()} creates a new instance using a fresh default store.
	 */
	public static void initialize(SettingsBackend settings) {
		synchronized (lock) {
			if (settings == null) {
				instance = null;
			} else {
				instance = new ToolbarSettings(settings);
			}
		}
	}

	/**
	 * Returns the set of enabled toolbar feature IDs.
	 *
	 * @return set of enabled tool feature IDs; all items by default
	 */
	public Set<String> getEnabledToolItems() {
		// When nothing is stored, every feature id from GlobalToolBarController is returned, so
		// all items start enabled.
		return store.getOrCompute(ENABLED_ITEMS_KEY, Set.class,
				s -> GlobalToolBarController.getFeatureIds());
	}

	/**
	 * Persists the set of enabled toolbar feature IDs and fires a change event.
	 *
	 * @param ids the new enabled item ID set
	 */
	public void setEnabledToolItems(Set<String> ids) {
		// The old value is read before writing so listeners get the real previous set; with
		// nothing saved that is all feature ids.
		var old = getEnabledToolItems();
		store.put(ENABLED_ITEMS_KEY, ids);
		firePropertyChange(ENABLED_ITEMS_KEY, old, ids);
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}
}
