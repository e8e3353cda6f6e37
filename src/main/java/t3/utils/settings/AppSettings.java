package t3.utils.settings;

import java.beans.PropertyChangeSupport;
import java.util.Optional;

import t3.utils.config.settings.observe.ObservableManager;

/**
 * Singleton manager for application-level settings.
 * 
 * This class handles application-wide configuration settings that are separate
 * from user preferences and editor settings. Currently manages:
 * - Local MCP (Model Context Protocol) server configuration
 * 
 * Settings are stored in a dedicated section within the centralized properties.json file.
 * 
 */
public class AppSettings implements ObservableManager {

    /** Section key for application settings in SettingsStore */
    static final String SECTION_KEY = "mcpSettings";

    // Setting keys
    public static final String KEY_LOCAL_MCP_ENABLED = "localMcpEnabled";
    /**
     * Key constants double as property names for change events.
     */
    public static final String KEY_MCP_PORT = "mcpPort";

    /** The notifications the user asked not to be shown again, with the time (ms) they were dismissed. */
    public static final String KEY_DISMISSED_NOTIFICATIONS = "dismissedNotifications";

    // Port range constants
    public static final int MIN_PORT = 1;
    /**
     * MIN_PORT and MAX_PORT are the TCP port range. Port 0 is rejected by setMcpPort.
     */
    public static final int MAX_PORT = 65535;

    /** Unified settings store */
    private final SettingsStore store;

    /** Property change support for settings observers */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /** Lock object for synchronization */
    private static final Object LOCK = new Object();

    /** Singleton instance */
    private static volatile AppSettings instance;

    /**
     * Private constructor for singleton pattern.
     * Uses the default backend (PropertiesHolder.PROPERTIES_BACKEND).
     */
    private AppSettings() {
        store = new SettingsStore(SECTION_KEY);
    }

    /**
     * Private constructor with custom backend.
     * 
     * @param backend The settings backend to use
     */
    private AppSettings(SettingsBackend backend) {
        store = new SettingsStore(backend, SECTION_KEY);
    }

    /**
     * Returns the singleton instance of AppSettings.
     * 
     * @return AppSettings instance
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    // Double-checked locking; volatile makes the unlocked read safe.
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Sets a custom backend for settings storage.
     * 
     * @param backend The settings backend to use, or null to use default backend
     */
    public static void setBackend(t3.utils.settings.SettingsBackend backend) {
        // A replacement instance starts with its own empty listener set. A null backend makes the
        // next getInstance rebuild on the default backend.
        synchronized (LOCK) {
            if (backend == null) {
                instance = null; // Will recreate with default backend
            } else {
                instance = new AppSettings(backend);
            }
        }
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * Checks if the local MCP server is enabled.
     * 
     * @return true if local MCP server is enabled, false otherwise
     */
    public boolean isLocalMcpEnabled() {
        // get does not write a default, so an unset flag reads as false and the file is left
        // untouched.
        Boolean enabled = store.get(KEY_LOCAL_MCP_ENABLED, Boolean.class);
        return Optional.ofNullable(enabled).orElse(false);
    }

    /**
     * Sets the local MCP server enabled state.
     * 
     * @param enabled true to enable local MCP server, false to disable
     */
    public void setLocalMcpEnabled(boolean enabled) {
        boolean oldValue = isLocalMcpEnabled();
        store.put(KEY_LOCAL_MCP_ENABLED, enabled);
        firePropertyChange(KEY_LOCAL_MCP_ENABLED, oldValue, enabled);
    }

    /**
     * Gets the local MCP server port.
     * 
     * @return MCP server port number
     */
    public int getMcpPort() {
        Integer port = store.get(KEY_MCP_PORT, Integer.class);
        // An absent port falls back to McpServerConfig.DEFAULT without saving it. A changed
        // default therefore reaches users who never set a port.
        return Optional.ofNullable(port).orElse(t3.mcp.server.McpServerConfig.DEFAULT.getPort());
    }

    /**
     * Sets the local MCP server port.
     * 
     * @param port MCP server port number to set
     * @throws IllegalArgumentException if port is not in valid range (1-65535)
     */
    public void setMcpPort(int port) {
        // Validation runs before any read or write, so a rejected port leaves storage and
        // listeners untouched. For example, 70000 throws, while 65535 is accepted.
        if (port < MIN_PORT || port > MAX_PORT) {
            throw new IllegalArgumentException(
                    String.format("Port must be between %d and %d, got: %d", MIN_PORT, MAX_PORT, port));
        }
        // If no port was ever stored, the old value is the fallback default.
        int oldValue = getMcpPort();
        store.put(KEY_MCP_PORT, port);
        firePropertyChange(KEY_MCP_PORT, oldValue, port);
    }


    /**
     * The notifications the user asked not to be shown again, each with the time it was dismissed
     * (milliseconds since the epoch).
     */
    public java.util.Map<t3.eldanex.gui.notifications.NotificationType, Long> getDismissedNotifications() {
        java.util.Map<t3.eldanex.gui.notifications.NotificationType, Long> dismissed = new java.util.EnumMap<>(t3.eldanex.gui.notifications.NotificationType.class);
        com.google.gson.JsonObject stored = store.get(KEY_DISMISSED_NOTIFICATIONS, com.google.gson.JsonObject.class);
        if (stored != null) {
            for (String name : stored.keySet()) {
                for (t3.eldanex.gui.notifications.NotificationType type : t3.eldanex.gui.notifications.NotificationType.values()) {
                    if (type.name().equals(name)) {
                        dismissed.put(type, stored.get(name).getAsLong());
                    }
                }
            }
        }
        return dismissed;
    }

    /**
     * Keeps the notification from being shown again.
     */
    public void dismissNotification(t3.eldanex.gui.notifications.NotificationType type) {
        com.google.gson.JsonObject stored = store.get(KEY_DISMISSED_NOTIFICATIONS, com.google.gson.JsonObject.class);
        if (stored == null) {
            stored = new com.google.gson.JsonObject();
        }
        stored.addProperty(type.name(), System.currentTimeMillis());
        store.put(KEY_DISMISSED_NOTIFICATIONS, stored);
    }
}
