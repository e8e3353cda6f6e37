package t3.utils.settings;

/**
 * Provider for settings backends.
 * 
 */
public class SettingsProvider {
    
    /**
     * Gets the default settings backend (file-based using properties.json).
     * 
     * @return Default settings backend
     */
    public static SettingsBackend getDefaultBackend() {
        // Every default-backed store shares this one backend, so all sections land in one file
        // behind one lock.
        return PropertiesHolder.PROPERTIES_BACKEND;
    }
}
