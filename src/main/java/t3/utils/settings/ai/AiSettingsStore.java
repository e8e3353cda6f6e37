/*
 * Keeps the AI helper settings as one section of a settings store and turns them into an
 * AiSettings object and back. load builds a fresh AiSettings from each key. store compares that
 * fresh load with the caller's object key by key, and writes only the keys that differ.
 * getInstance creates the single instance lazily under LOCK. setBackend replaces or clears it, so
 * anyone holding or listening to the previous instance keeps talking to the old store.
 */
package t3.utils.settings.ai;

import java.beans.PropertyChangeSupport;
import java.util.Objects;

import com.google.gson.Gson;

import t3.common.ai.settings.AiSettings;
import t3.utils.config.settings.observe.ObservableManager;
import t3.utils.settings.SettingsBackend;
import t3.utils.settings.SettingsStore;

/**
 * Reads and writes the AI helper settings in the "aiHelperSettings" section of properties.json.
 * Each stored value that changed is announced as a property change named by its key
 * (openAiSettings, azureAiSettings, claudeAiSettings, aiHelperModel, ...).
 */
public final class AiSettingsStore implements ObservableManager {

	static final String SECTION_KEY = "aiHelperSettings";

	public static final String KEY_ENABLED = "aiHelperEnabled";
	public static final String KEY_PLUS_ENABLED = "aiHelperPlusEnabled";
	public static final String KEY_PROVIDER = "aiProvider";
	public static final String KEY_OPENAI = "openAiSettings";
	public static final String KEY_AZURE = "azureAiSettings";
	public static final String KEY_CLAUDE = "claudeAiSettings";
	public static final String KEY_MODEL = "aiHelperModel";
	public static final String KEY_TEMPERATURE = "aiHelperTemperature";

	private static final Object LOCK = new Object();
	/**
	 * Volatile so that the unlocked check in getInstance sees a fully constructed store once
	 * another thread has published it under LOCK.
	 */
	private static volatile AiSettingsStore instance;

	private final SettingsStore store;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final Gson gson = new Gson();

	private AiSettingsStore(SettingsStore store) {
		this.store = store;
	}

	public static AiSettingsStore getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new AiSettingsStore(new SettingsStore(SECTION_KEY));
				}
			}
		}
		return instance;
	}

	/** Uses another backend (null: the default one); the listeners of the old store are dropped. */
	public static void setBackend(SettingsBackend backend) {
		synchronized (LOCK) {
			// With a null backend no store is built here; the next getInstance call creates one
			// over the default section.
			instance = backend == null ? null : new AiSettingsStore(new SettingsStore(backend, SECTION_KEY));
		}
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport() {
		return changeSupport;
	}

	/** The stored settings; values never stored take their defaults. */
	public AiSettings load() {
		AiSettings settings = new AiSettings();
		// An enabled flag that was never stored falls back to the value the lambda reads from
		// prefs; plus mode falls back to false.
		settings.setAiHelperEnabled(store.getOrDefault(KEY_ENABLED, Boolean.class, prefs -> prefs.isAiEnabled()));
		settings.setAiHelperPlusEnabled(store.getOrDefault(KEY_PLUS_ENABLED, Boolean.class, prefs -> false));
		// Provider, model and temperature get no default here, so they stay null when never
		// stored.
		settings.setProvider(store.get(KEY_PROVIDER, t3.utils.connman.ai.AiProvider.class));
		// The stored account fields are copied onto the account objects the new AiSettings already
		// holds. A missing key therefore leaves that object as constructed instead of null.
		copy(store.get(KEY_OPENAI, t3.utils.connman.ai.OpenAiSettings.class), settings.getOpenAiSettings());
		copy(store.get(KEY_AZURE, t3.utils.connman.ai.AzureAiSettings.class), settings.getAzureAiSettings());
		copy(store.get(KEY_CLAUDE, t3.utils.connman.ai.ClaudeAiSettings.class), settings.getClaudeAiSettings());
		settings.setAiHelperModel(store.get(KEY_MODEL, String.class));
		settings.setTemperature(store.get(KEY_TEMPERATURE, Double.class));
		return settings;
	}

	private static void copy(t3.utils.connman.ai.OpenAiSettings from, t3.utils.connman.ai.OpenAiSettings to) {
		if (from != null) {
			to.setApiKey(from.getApiKey());
			to.setBaseUrl(from.getBaseUrl());
		}
	}

	private static void copy(t3.utils.connman.ai.AzureAiSettings from, t3.utils.connman.ai.AzureAiSettings to) {
		if (from != null) {
			to.setApiKey(from.getApiKey());
			to.setEndpoint(from.getEndpoint());
		}
	}

	private static void copy(t3.utils.connman.ai.ClaudeAiSettings from, t3.utils.connman.ai.ClaudeAiSettings to) {
		if (from != null) {
			to.setApiKey(from.getApiKey());
			to.setBaseUrl(from.getBaseUrl());
		}
	}

	/** Writes the settings and announces each value that changed. */
	public void store(AiSettings settings) {
		// The comparison base is read fresh from the store, not from the copy the caller edited. A
		// value changed elsewhere since then is therefore still detected.
		AiSettings old = load();
		put(KEY_ENABLED, old.isAiHelperEnabled(), settings.isAiHelperEnabled());
		put(KEY_PLUS_ENABLED, old.isAiHelperPlusEnabled(), settings.isAiHelperPlusEnabled());
		put(KEY_PROVIDER, old.getProvider(), settings.getProvider());
		put(KEY_OPENAI, old.getOpenAiSettings(), settings.getOpenAiSettings());
		put(KEY_AZURE, old.getAzureAiSettings(), settings.getAzureAiSettings());
		put(KEY_CLAUDE, old.getClaudeAiSettings(), settings.getClaudeAiSettings());
		put(KEY_MODEL, old.getAiHelperModel(), settings.getAiHelperModel());
		put(KEY_TEMPERATURE, old.getTemperature(), settings.getTemperature());
	}

	private void put(String key, Object oldValue, Object newValue) {
		// Compared as JSON, since the account objects have no equals of their own.
		if (Objects.equals(gson.toJson(oldValue), gson.toJson(newValue))) {
			return;
		}
		// Writing before firing means a listener that reloads on the event, as AiConfig does,
		// already reads the new value.
		store.put(key, newValue);
		firePropertyChange(key, oldValue, newValue);
	}
}
