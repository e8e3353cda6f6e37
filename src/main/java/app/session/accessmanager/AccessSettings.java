/*
 * Stores the access-manager and remote-tools preferences in one settings group and exposes them
 * through a single shared instance. Each setter first reads the current value through its getter,
 * then writes the new value, then passes the old and new values to firePropertyChange under the
 * same key. Listeners registered on the object returned by getPropertyChangeSupport therefore
 * receive one event per setter call. The shared instance is created on first use, and reconfigure
 * can replace or clear it. Absent boolean flags read as false, and an absent endpoint set reads as
 * an empty HashSet.
 */
package app.session.accessmanager;

import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Set;

import t3.utils.settings.SettingsBackend;
import t3.utils.settings.SettingsStore;
import t3.utils.config.settings.observe.ObservableManager;

public class AccessSettings implements ObservableManager {

    static final String SETTINGS_GROUP = "accessManagerSettings";
    public static final String ACCESS_MANAGER_ENDPOINT_KEY = "accessManagerEndpoint";
    public static final String ACCESS_MANAGER_ENABLED_KEY = "accessManagerEnabled";
    public static final String REMOTE_TOOLS_ENABLED_KEY = "remoteToolsEnabled";
    public static final String REMOTE_TOOLS_ENDPOINT_KEY = "remoteToolsEndpoint";
    private final SettingsStore settings;

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * object. The lock is shared with reconfigure.
     */
    private static volatile AccessSettings instance;
    private static final Object lock = new Object();

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private AccessSettings() {
        this.settings = new SettingsStore(SETTINGS_GROUP);
    }

    /**
     * Used only by reconfigure; it binds the same group name to the given backend instead of the
     * default one.
     */
    private AccessSettings(SettingsBackend scope) {
        this.settings = new SettingsStore(scope, SETTINGS_GROUP);
    }

    public static AccessSettings getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AccessSettings();
                }
            }
        }
        return instance;
    }

    /**
     * A null scope clears the instance, so the next getInstance builds a default-backed one.
     * Callers that still hold the previous instance keep using its store and its listeners.
     */
    public static void reconfigure(SettingsBackend scope) {
        synchronized (lock) {
            if (scope == null) {
                instance = null;
            } else {
                instance = new AccessSettings(scope);
            }
        }
    }

    public void setAccessManagerEndpoint(String accessManagerEndpoint) {

        // The old value must be read before the put; otherwise the event would carry the new value
        // twice.
        String oldValue = getAccessManagerEndpoint();
        settings.put(ACCESS_MANAGER_ENDPOINT_KEY, accessManagerEndpoint);
        firePropertyChange(ACCESS_MANAGER_ENDPOINT_KEY, oldValue, accessManagerEndpoint);
    }

    public String getAccessManagerEndpoint() {
        return settings.get(ACCESS_MANAGER_ENDPOINT_KEY, String.class);
    }

    public void setAccessManagerEnabled(boolean enabled) {
        boolean oldValue = isAccessManagerEnabled();
        settings.put(ACCESS_MANAGER_ENABLED_KEY, enabled);
        firePropertyChange(ACCESS_MANAGER_ENABLED_KEY, oldValue, enabled);
    }

    public boolean isAccessManagerEnabled() {
        return settings.getOrDefault(ACCESS_MANAGER_ENABLED_KEY, Boolean.class, (ignored) -> false);
    }

    public void setRemoteToolsEnabled(boolean enabled) {
        boolean oldValue = isRemoteToolsEnabled();
        settings.put(REMOTE_TOOLS_ENABLED_KEY, enabled);
        firePropertyChange(REMOTE_TOOLS_ENABLED_KEY, oldValue, enabled);
    }

    public boolean isRemoteToolsEnabled() {
        return settings.getOrDefault(REMOTE_TOOLS_ENABLED_KEY, Boolean.class, (ignored) -> false);
    }

    public void setRemoteToolsEndpoints(Set<String> endpoints) {
        Set<String> oldValue = getRemoteToolsEndpoints();
        settings.put(REMOTE_TOOLS_ENDPOINT_KEY, endpoints);
        firePropertyChange(REMOTE_TOOLS_ENDPOINT_KEY, oldValue, endpoints);
    }

    public Set<String> getRemoteToolsEndpoints() {
        // A fresh empty set is built on each call, so changing it does not write anything back to
        // the store.
        return settings.getOrDefault(REMOTE_TOOLS_ENDPOINT_KEY, Set.class, (ignored) -> new HashSet<>());
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }
}
