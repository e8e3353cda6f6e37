package t3.utils.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import app.utils.Feature;
import app.utils.SettingsMap;

/**
 * The saved state of a {@link Restorable}: its values by name, the version of their form and the
 * key it is stored under. A subclass names its type and version and builds the restorable back
 * from the state in {@link #createRestorable(CompositeKind)}; it needs a constructor taking the
 * stored map, which {@link #toMap()} gives.
 */
public abstract class CompositeBase {

	static final String CLASS_KEY = "@class";
	static final String VERSION_KEY = "@version";
	static final String KEY_KEY = "@key";
	static final String RESTORABLE_KEY = "@restorable";

	/**
	 * Insertion order is kept, so the stored form lists the values in the order they were put.
	 */
	private final Map<String, Object> data = new LinkedHashMap<>();
	private final int loadedVersion;
	private String key;
	private String restorableClass;

	protected CompositeBase() {
		loadedVersion = -1;
	}

	/** A state read back from {@link #toMap()}. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected CompositeBase(Map map) {
		// Works on a copy, so the caller's map keeps its bookkeeping entries.
		Map<String, Object> stored = new LinkedHashMap<>(map);
		// The bookkeeping entries are taken out so that data holds only values; toMap adds them
		// back.
		stored.remove(CLASS_KEY);
		Object version = stored.remove(VERSION_KEY);
		Object storedKey = stored.remove(KEY_KEY);
		Object restorable = stored.remove(RESTORABLE_KEY);
		restorableClass = restorable == null ? null : restorable.toString();
		// A missing or non-numeric version leaves -1, which marks a new state for isLoaded and
		// getLoadedVersion.
		loadedVersion = version instanceof Number n ? n.intValue() : -1;
		key = storedKey == null ? null : storedKey.toString();
		data.putAll(stored);
	}

	/** The version of the stored form written by this code. */
	public int getVersion() {
		return 1;
	}

	/** The version the state was saved with; the current version for a new state. */
	public int getLoadedVersion() {
		return loadedVersion < 0 ? getVersion() : loadedVersion;
	}

	/** True for a state read back from its stored form. */
	protected boolean isLoaded() {
		return loadedVersion >= 0;
	}

	/** The class of the restorable the state was saved from, if known. */
	protected String getRestorableClass() {
		return restorableClass;
	}

	void setRestorableClass(String restorableClass) {
		this.restorableClass = restorableClass;
	}

	/** The name of the kind of state. */
	public abstract String getType();

	/** Builds the restorable from this state and the live arguments. */
	public abstract Restorable createRestorable(CompositeKind kind);

	/** The licensed feature the restorable belongs to, or null. */
	public Feature getAppFeature() {
		return null;
	}

	/** The key the state is stored under (created on first use). */
	public String getKey() {
		// Made once and kept, so later calls and every toMap give the same key.
		if (key == null) key = UUID.randomUUID().toString();
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object get(String name) {
		return data.get(name);
	}

	public Object getValue(String name) {
		return data.get(name);
	}

	public Object getProperty(String name) {
		return data.get(name);
	}

	public void put(String name, Object value) {
		data.put(name, value);
	}

	public void setValue(String name, Object value) {
		data.put(name, value);
	}

	public void setProperty(String name, Object value) {
		data.put(name, value);
	}

	/** Puts all the entries of the map; later entries replace values of the same name. */
	public void putAll(Map<String, ?> values) {
		data.putAll(values);
	}

	/** The value of the name, or the fallback when there is none. */
	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(String name, T fallback) {
		Object value = data.get(name);
		// A stored null counts as absent. The cast is unchecked, so a value of another type fails
		// with ClassCastException at the caller, not here.
		return value == null ? fallback : (T) value;
	}

	public Object remove(String name) {
		return data.remove(name);
	}

	public boolean containsKey(String name) {
		return data.containsKey(name);
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	/** The values, as a live view. */
	public SettingsMap getSettings() {
		return new SettingsMap(data);
	}

	/** The stored form: the values plus the class, version and key needed to read it back. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>(data);
		// Set after the values, so a value put under one of the bookkeeping names is overwritten
		// in the stored form.
		map.put(CLASS_KEY, getClass().getName());
		map.put(VERSION_KEY, getVersion());
		map.put(KEY_KEY, getKey());
		// Left out when unknown; takeSaved(Class) then never matches this entry.
		if (restorableClass != null) map.put(RESTORABLE_KEY, restorableClass);
		return map;
	}

	/** Reads a state back from {@link #toMap()}; null if its class is unknown. */
	@SuppressWarnings("rawtypes")
	public static CompositeBase fromMap(Map map) {
		Object className = map.get(CLASS_KEY);
		// A map without a class entry gives null rather than an exception.
		if (className == null) return null;
		try {
			Class<?> type = Class.forName(className.toString(), true, CompositeBase.class.getClassLoader());
			// Each subclass needs a constructor taking a Map; it may be non-public.
			var constructor = type.getDeclaredConstructor(Map.class);
			constructor.setAccessible(true);
			return (CompositeBase) constructor.newInstance(map);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Cannot read saved state of " + className, e);
		}
	}
}
