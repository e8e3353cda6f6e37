package t3.utils.settings;

import t3.utils.settings.AiSettingsChecker;

/**
 * Singleton class to manage settings related to the IntelliShell functionality
 * within the application. It provides methods to get and set various
 * configuration parameters such as query auto-activation, result tab handling,
 * raw output settings, and query assistance settings.
 * 
 *
 * <p>
 * This class follows the Singleton pattern and uses a thread-safe
 * double-checked lock for instance creation.
 * </p>
 * 
 * <p>
 * Settings are stored in the "properties.json" file under the key
 * "intellishellSettings". If a specific setting is not found, default values
 * are used.
 * </p>
 * 
 */
public class IntelliShellSettings {
    /**
     * Key constants are the JSON field names in the "intellishellSettings" section. Renaming a
     * value loses saved settings.
     */
    static final String KEY_AUTO_ACTIVATION_STATUS = "autoActivationStatus";
    static final String KEY_SHOW_RAW_SHELL_OUTPUT = "showRawShellOutput";
    static final String KEY_PIN_RESULT_TABS_BY_DEFAULT = "pinResultTabsByDefault";
    static final String KEY_ENABLE_QUERY_ASSIST_BY_DEFAULT = "enableQueryAssistByDefault";
    /**
     * SECTION_KEY defines the key used to
     * store and retrieve IntelliShell-related settings from the properties file. It
     * is used as the property key to identify this section in the settings JSON.
     */
    static final String SECTION_KEY = "intellishellSettings";
    static final String KEY_RETAIN_PREVIOUS_RESULT_TABS = "retainPreviousResultTabs";
    static final String KEY_RAW_SHELL_OUTPUT_LIMIT = "rawShellOutputLimit";
    
    static final String KEY_SHOULD_LIMIT_INTELLISHELL_RESULT_TABS = "shouldLimitIntelliShellResultTabs";
    /**
     * The stored field name is the string, not the constant's name. Existing files depend on this
     * exact value.
     */
    static final String KEY_MAX_NUM_OF_INTELLISHELL_RESULT_TABS = "maxNumOfIntelliShellOutputTabs";

	/**
	 * Read through getAutoRunDefaultIntelliShellQuery, which returns a boxed Boolean.
	 */
	static final String KEY_AUTO_RUN_DEFAULT_INTELLISHELL_QUERY = "autoRunDefaultIntelliShellQuery";
	
    /** Lock object for synchronization */
    private static final Object LOCK = new Object();
    /** Unified settings store */
    private final SettingsStore store;

    /**
     * volatile lets the unlocked check in getInstance see a fully built instance.
     */
    private static volatile IntelliShellSettings instance;

	/**
	 * Constructor for IntelliShellSettings. Uses the default backend (PropertiesHolder.PROPERTIES_BACKEND).
	 */
    public IntelliShellSettings() {
        // The constructors are public, so additional instances over the same section can exist
        // alongside the singleton.
        store = new SettingsStore(SECTION_KEY);
    }

    /**
     * Constructor for IntelliShellSettings with a custom backend.
     * 
     * @param backend The settings backend to use
     */
    public IntelliShellSettings(SettingsBackend backend) {
        store = new SettingsStore(backend, SECTION_KEY);
    }

	/**
	 * Returns the singleton instance of IntelliShellSettings, ensuring thread-safe
	 * initialization using a synchronized block.
	 *
	 * @return The singleton instance of IntelliShellSettings.
	 */
    public static IntelliShellSettings getInstance() {
        // Double-checked locking creates a single default instance under concurrent first calls.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new IntelliShellSettings();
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
        // This shares LOCK with getInstance. Passing null makes the next getInstance rebuild on
        // the default backend.
        synchronized (LOCK) {
            if (backend == null) {
                instance = null; // Will recreate with default backend
            } else {
                instance = new IntelliShellSettings(backend);
            }
        }
    }

    /**
     * Checks if query execution should retain previous result tabs.
     *
     * @return {@code true} if previous result tabs should be retained for
     *         successive query executions; {@code false} otherwise.
     */
    public boolean isRetainPreviousResultTabs() {
        // This default comes from the checker's nested IntelliShell settings and is written to
        // this section on first read. From then on the stored value wins, even if the checker's
        // default changes.
        return store.getOrCompute(KEY_RETAIN_PREVIOUS_RESULT_TABS, Boolean.class, 
                settings -> settings.getIntelliShellSettings().isRetainPreviousResultTabs());
    }

    /**
     * Sets whether query execution should retain previous result tabs.
     *
     * @param retainPreviousResultTabs {@code true} to retain previous result tabs;
     *                                 {@code false} to clear them before
     *                                 executing new queries.
     */
    public void setRetainPreviousResultTabs(boolean retainPreviousResultTabs) {
        store.put(KEY_RETAIN_PREVIOUS_RESULT_TABS, retainPreviousResultTabs);
    }

    /**
     * Checks if queries should be automatically activated upon entry in the editor.
     *
     * @return {@code true} if queries should be automatically activated;
     *         {@code false} otherwise.
     */
    public boolean isAutoActivationStatus() {
        // The same first-read behaviour applies: the nested checker default is persisted when the
        // key is absent.
        return store.getOrCompute(KEY_AUTO_ACTIVATION_STATUS, Boolean.class, 
                settings -> settings.getIntelliShellSettings().isAutoActivationStatus());
    }

    /**
     * Sets whether queries should be automatically activated upon entry in the
     * editor.
     *
     * @param autoActivationStatus {@code true} to enable automatic query
     *                             activation; {@code false} to disable.
     */
    public void setAutoActivationStatus(boolean autoActivationStatus) {
        store.put(KEY_AUTO_ACTIVATION_STATUS, autoActivationStatus);
    }

    /**
     * Checks if the raw output from queries should be displayed along with the
     * results.
     *
     * @return {@code true} if raw query output should be shown; {@code false}
     *         otherwise.
     */
    public boolean isShowRawShellOutput() {
        // The nested checker default is persisted on first read.
        return store.getOrCompute(KEY_SHOW_RAW_SHELL_OUTPUT, Boolean.class, 
                settings -> settings.getIntelliShellSettings().isShowRawShellOutput());
    }

    /**
     * Sets whether raw output from queries should be displayed along with the
     * results.
     *
     * @param showRawShellOutput {@code true} to display raw query output;
     *                           {@code false} to suppress it.
     */
    public void setShowRawShellOutput(boolean showRawShellOutput) {
        store.put(KEY_SHOW_RAW_SHELL_OUTPUT, showRawShellOutput);
    }

    /**
     * Retrieves the limit for raw shell output.
     *
     * @return The raw shell output limit.
     */
    public int getRawShellOutputLimit() {
        // The nested checker default is persisted on first read. Any stored int is returned
        // unchecked.
        return store.getOrCompute(KEY_RAW_SHELL_OUTPUT_LIMIT, Integer.class, 
                settings -> settings.getIntelliShellSettings().getRawShellOutputLimit());
    }

    /**
     * Sets the limit for raw shell output.
     *
     * @param rawShellOutputLimit The raw shell output limit.
     */
    public void setRawShellOutputLimit(int rawShellOutputLimit) {
        // No range check is made, so zero or negative limits are stored as given.
        store.put(KEY_RAW_SHELL_OUTPUT_LIMIT, rawShellOutputLimit);
    }

    /**
     * Checks if query result tabs should be pinned by default.
     *
     * @return {@code true} if result tabs should be pinned by default; {@code false}
     *         otherwise.
     */
    public boolean isPinResultTabsByDefault() {
        // The nested checker default is persisted on first read.
        return store.getOrCompute(KEY_PIN_RESULT_TABS_BY_DEFAULT, Boolean.class, 
                settings -> settings.getIntelliShellSettings().isPinResultTabsByDefault());
    }

    /**
     * Sets whether query result tabs should be pinned by default.
     *
     * @param pinResultTabsByDefault {@code true} to pin result tabs by default;
     *                               {@code false} to leave them unpinned.
     */
    public void setPinResultTabsByDefault(boolean pinResultTabsByDefault) {
        store.put(KEY_PIN_RESULT_TABS_BY_DEFAULT, pinResultTabsByDefault);
    }

    /**
     * Checks if query assistance should be enabled by default.
     *
     * @return {@code true} if query assistance should be enabled by default;
     *         {@code false} otherwise.
     */
    public boolean isEnableQueryAssistByDefault() {
        // The nested checker default is persisted on first read.
        return store.getOrCompute(KEY_ENABLE_QUERY_ASSIST_BY_DEFAULT, Boolean.class, 
                settings -> settings.getIntelliShellSettings().isEnableQueryAssistByDefault());
    }

    /**
     * Sets whether query assistance should be enabled by default.
     *
     * @param enableQueryAssistByDefault {@code true} to enable query assistance by
     *                                   default; {@code false} to disable it.
     */
    public void setEnableQueryAssistByDefault(boolean enableQueryAssistByDefault) {
        store.put(KEY_ENABLE_QUERY_ASSIST_BY_DEFAULT, enableQueryAssistByDefault);
    }

    /**
     * Returns whether the number of IntelliShell result tabs should be limited.
     *
     * @return {@code true} if IntelliShell result tab limiting is enabled;
     * {@code false} otherwise.
     */
    public boolean isShouldLimitIntelliShellResultTabs() {
        // Unlike the getters above, this default comes from a top-level checker method, not the
        // nested IntelliShell settings.
        return store.getOrCompute(KEY_SHOULD_LIMIT_INTELLISHELL_RESULT_TABS, Boolean.class, 
                AiSettingsChecker::isShouldLimitIntelliShellResultTabs);
    }

    /**
     * Sets whether the number of IntelliShell result tabs should be limited.
     *
     * @param shouldLimitIntelliShellResultTabs {@code true} to enable result tab limiting;
     * {@code false} to disable it.
     */
    public void setShouldLimitIntelliShellResultTabs(boolean shouldLimitIntelliShellResultTabs) {
        store.put(KEY_SHOULD_LIMIT_INTELLISHELL_RESULT_TABS, shouldLimitIntelliShellResultTabs);
    }

    /**
     * Returns the maximum number of IntelliShell output tabs allowed.
     *
     * @return the maximum number of IntelliShell output tabs.
     */
    public int getMaxNumOfIntelliShellOutputTabs() {
        // The default comes from the top-level checker method and is persisted on first read.
        return store.getOrCompute(KEY_MAX_NUM_OF_INTELLISHELL_RESULT_TABS, Integer.class, 
                AiSettingsChecker::getMaxNumOfIntelliShellOutputTabs);
    }

    /**
     * Sets the maximum number of IntelliShell output tabs allowed.
     *
     * @param maxNumOfIntelliShellOutputTabs the maximum number of IntelliShell output tabs.
     */
    public void setMaxNumOfIntelliShellOutputTabs(int maxNumOfIntelliShellOutputTabs) {
        // Any int is stored without validation.
        store.put(KEY_MAX_NUM_OF_INTELLISHELL_RESULT_TABS, maxNumOfIntelliShellOutputTabs);
    }

    
	/**
	 * Gets whether the default intellishell query should run on open.
     * @return {@code true} to enable running the default IntelliShell query when opening
     *         the IntelliShell; {@code false} to disable auto-running.
	 */
    public Boolean getAutoRunDefaultIntelliShellQuery() {
        // The return is a boxed Boolean. A stored JSON null counts as present and is returned as
        // null rather than replaced by the default.
        return store.getOrCompute(KEY_AUTO_RUN_DEFAULT_INTELLISHELL_QUERY, Boolean.class, 
                AiSettingsChecker::getAutoRunDefaultIntelliShellQuery);
	}

	/**
	 * Sets whether the default intellishell query should run on open.
     * @param autoRunDefaultIntelliShellQuery {@code true} to enable running the default intellishell query on open.
     */
    public void setAutoRunDefaultIntelliShellQuery(Boolean autoRunDefaultIntelliShellQuery) {
        // This accepts null. Because nulls are serialised, a null here is saved and later reads
        // return null instead of the checker default.
        store.put(KEY_AUTO_RUN_DEFAULT_INTELLISHELL_QUERY, autoRunDefaultIntelliShellQuery);
	}

}
