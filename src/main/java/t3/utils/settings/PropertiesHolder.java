package t3.utils.settings;

import app.utils.PathUtils;

/**
 * Holder class for the properties file backend.
 * Uses lazy initialization holder pattern to ensure thread-safe
 * lazy loading without synchronization overhead.
 * 
 */
final class PropertiesHolder {
    
    private PropertiesHolder() {
    }
    
    /**
     * Created on first access to this holder. JVM class initialisation guarantees exactly one
     * instance.
     */
    static final SettingsBackend PROPERTIES_BACKEND = new JsonFileStore(PathUtils.resolvePath("properties.json"));
}
