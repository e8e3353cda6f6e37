package t3.utils.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import t3.utils.prefs.PropertyStore;

/**
 * Hands out one {@link PropertyStore} per name, so that all users of a name share its values.
 */
public final class PropertyStoreProvider {

	private static final PropertyStoreProvider INSTANCE = new PropertyStoreProvider();

	private final Map<String, PropertyStore> stores = new ConcurrentHashMap<>();

	private PropertyStoreProvider() {
	}

	public static PropertyStoreProvider getInstance() {
		return INSTANCE;
	}

	public PropertyStore getStore(String name) {
		// computeIfAbsent runs at most once per name even when threads race, so every caller gets
		// the same store. A null name throws, because ConcurrentHashMap takes no null keys.
		return stores.computeIfAbsent(name, PropertyStore::getStore);
	}

	public PropertyStore get(String name) {
		return getStore(name);
	}
}
