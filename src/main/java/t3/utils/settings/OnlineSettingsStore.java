/*
 * Persists two on/off choices, update checks and anonymous telemetry, in the "onlineSettings"
 * section through a SettingsStore. Reads fall back to a default from AiSettingsChecker, which
 * getOrCompute then writes back, so the first read of an unset key also saves it. A single shared
 * instance is built lazily with double-checked locking, and setBackend swaps or clears it under
 * the same lock.
 */
package t3.utils.settings;

import t3.utils.settings.AiSettingsChecker;

public class OnlineSettingsStore {
    private static final String SECTION_KEY = "onlineSettings";
    private static final String KEY_CHECK_FOR_UPDATES = "checkForUpdates";
    private static final String KEY_SEND_ANONYMOUS_TELEMETRY_DATA = "sendAnonymousTelemetryData";
    
    private final SettingsStore store;
    
    private static final Object LOCK = new Object();
    /**
     * Kept volatile so that a thread which skips the lock in getInstance sees a fully built
     * instance.
     */
    private static volatile OnlineSettingsStore onlineSettingsStore;

    public OnlineSettingsStore() {
        store = new SettingsStore(SECTION_KEY);
    }

    public OnlineSettingsStore(final SettingsBackend backend) {
        store = new SettingsStore(backend, SECTION_KEY);
    }

    public static OnlineSettingsStore getInstance() {
        if (onlineSettingsStore == null) {
            synchronized (LOCK) {
                if (onlineSettingsStore == null) {
                    onlineSettingsStore = new OnlineSettingsStore();
                }
            }
        }
        return onlineSettingsStore;
    }

    public static void setBackend(final t3.utils.settings.SettingsBackend backend) {
        synchronized (LOCK) {
            if (backend == null) {
                // Clearing the instance makes the next getInstance call build one on the default
                // backend.
                onlineSettingsStore = null;
            } else {
                onlineSettingsStore = new OnlineSettingsStore(backend);
            }
        }
    }

    public boolean isCheckForUpdates() {
        return store.getOrCompute(KEY_CHECK_FOR_UPDATES, Boolean.class, 
                AiSettingsChecker::isCheckForUpdates);
    }

    public void setCheckForUpdates(final boolean checkForUpdates) {
        // Writes the value even when it equals the stored one, and no listeners are notified.
        store.put(KEY_CHECK_FOR_UPDATES, checkForUpdates);
    }

    public boolean isSendAnonymousTelemetryData() {
        return store.getOrCompute(KEY_SEND_ANONYMOUS_TELEMETRY_DATA, Boolean.class, 
                AiSettingsChecker::isSendAnonymousTelemetryData);
    }

    public void setSendAnonymousTelemetryData(final boolean sendAnonymousTelemetryData) {
        store.put(KEY_SEND_ANONYMOUS_TELEMETRY_DATA, sendAnonymousTelemetryData);
    }
}
