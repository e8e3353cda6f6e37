package t3.utils.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Function;

import t3.utils.settings.AiSettingsChecker;

/**
 * Unified settings store that manages settings within a specific section.
 * Handles both reading and writing to eliminate duplication across settings classes.
 */
public class SettingsStore {
    /**
     * A store only sees its own section. Stores sharing a backend but using different section
     * names share one file.
     */
    private final String sectionName;
    private final SettingsBackend backend;
    /**
     * serializeNulls makes put(key, null) write an explicit JSON null. That key then counts as
     * present, so reads return null instead of a default.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * Creates a SettingsStore using the default properties backend.
     * 
     * @param sectionName Section name
     */
    public SettingsStore(String sectionName) {
        this(t3.utils.settings.SettingsProvider.getDefaultBackend(), sectionName);
    }

    /**
     * Creates a SettingsStore with a custom backend.
     * 
     * @param backend Settings backend to use
     * @param sectionName Section name
     */
    public SettingsStore(SettingsBackend backend, String sectionName) {
        this.backend = backend;
        this.sectionName = sectionName;
    }

    /**
     * Gets a setting value, or returns default if not found.
     * Saves the default value to settings if not found.
     * 
     * @param <T> The type of the setting value
     * @param key Setting key
     * @param clz Class for deserialization
     * @param defaultValueSupplier Supplier that provides the default value
     * @return The setting value or default
     */
    public <T> T getOrCompute(String key, Class<T> clz, Function<AiSettingsChecker, T> defaultValueSupplier) {
        // The section is fetched from the backend on every call; nothing is cached here.
        JsonObject setting = backend.getSection(sectionName);
        
        // has is true for a stored JSON null too, so the default supplier is skipped in that case.
        if (setting.has(key)) {
            JsonElement ele = setting.get(key);
            return gson.fromJson(ele, clz);
        }
        
        // Setting not found, use default and save it
        T defaultValue = defaultValueSupplier.apply(t3.utils.settings.AiSettingsChecker.getInstance());
        // The default is written back so later reads return it without calling the supplier again.
        setting.add(key, gson.toJsonTree(defaultValue));
        backend.putSection(sectionName, setting);
        return defaultValue;
    }

    /**
     * Puts a setting value.
     * 
     * @param <T> The type of the setting value
     * @param key Setting key
     * @param value Setting value
     */
    public <T> void put(String key, T value) {
        // The whole section is read, one key is replaced, and the whole section is written back.
        // Other keys in the section are preserved.
        JsonObject setting = backend.getSection(sectionName);
        setting.add(key, gson.toJsonTree(value));
        backend.putSection(sectionName, setting);
    }

    /**
     * Gets a setting value, or null if not found.
     * Does not save a default value.
     * 
     * @param <T> The type of the setting value
     * @param key Setting key
     * @param clz Class for deserialization
     * @return The setting value or null
     */
    public <T> T get(String key, Class<T> clz) {
        // Nothing is written on this path. Callers decide the fallback for a missing key.
        JsonObject setting = backend.getSection(sectionName);
        
        if (setting.has(key)) {
            JsonElement ele = setting.get(key);
            return gson.fromJson(ele, clz);
        }
        return null;
    }

    /**
     * Gets a setting value, or the default if not found. Unlike getOrCompute, the default is not
     * saved.
     */
    public <T> T getOrDefault(String key, Class<T> clz, Function<AiSettingsChecker, T> defaultValueSupplier) {
        T value = get(key, clz);
        return value != null ? value : defaultValueSupplier.apply(AiSettingsChecker.getInstance());
    }

    /**
     * Gets a set of strings, or null if not found.
     */
    @SuppressWarnings("unchecked")
    public java.util.Set<String> getValues(String key) {
        return get(key, java.util.Set.class);
    }

    /**
     * Removes a setting.
     */
    public void clear(String key) {
        JsonObject setting = backend.getSection(sectionName);
        if (setting.remove(key) != null) {
            backend.putSection(sectionName, setting);
        }
    }
}

