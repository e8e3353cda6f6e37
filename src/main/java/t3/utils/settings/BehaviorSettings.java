package t3.utils.settings;

import t3.utils.settings.AiSettingsChecker;
import t3.utils.config.ScanOrder;
import t3.utils.config.model.DocumentIdType;

/**
 * Holds behaviour settings under the "behaviorSettings" section. The constructors are public, so
 * instances other than the singleton can read and write the same section. Setters here fire no
 * change events.
 */
public class BehaviorSettings {

	/**
	 * Key constants are the JSON field names in the section. Renaming a value loses previously
	 * saved settings.
	 */
	static final String KEY_DOCUMENT_ID_DEFAULT_TYPE = "documentIdDefaultType";
	static final String KEY_MAX_QUERY_HISTORY_SIZE = "maxQueryHistorySize";
	
	static final String KEY_SCHEMA_SCAN_ORDER = "schemaScanOrder";
	static final String KEY_AUTO_RUN_DEFAULT_COLLECTION_QUERY = "autoRunDefaultCollectionQuery";
	/**
	 * SECTION_KEY holds the key to the JSON object section 
	 * within the properties file for behavior settings.
	 */
	static final String SECTION_KEY = "behaviorSettings";
	
	/**
	 * This key has no checker default: an absent value reads as false.
	 */
	static final String KEY_ENABLE_DESTRUCTIVE_COMMAND_WARNING = "enableDestructiveCommandWarning";
	
	/**
	 * Defaults to true when absent (see isEnableCacheOidcTokens).
	 */
	static final String KEY_ENABLE_CACHE_OIDC_TOKENS = "enableCacheOidcTokens";
	

    private static final Object LOCK = new Object();
    private final SettingsStore store;
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile BehaviorSettings instance;

    /**
     * Creates behavior settings backed by the section in the properties file.
     * Uses the default backend (PropertiesHolder.PROPERTIES_BACKEND).
     */
    public BehaviorSettings() {
        store = new SettingsStore(SECTION_KEY);
    }

    /**
     * Constructor with custom backend.
     * 
     * @param backend The settings backend to use
     */
    public BehaviorSettings(SettingsBackend backend) {
        store = new SettingsStore(backend, SECTION_KEY);
    }

    /**
     * Returns the singleton instance of BehaviorSettings using a thread-safe double-checked locking mechanism.
     *
     * @return the singleton instance of BehaviorSettings.
     */
    public static BehaviorSettings getInstance() {
        // Double-checked locking ensures only one default instance is created even under
        // concurrent first calls.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new BehaviorSettings();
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
        // This runs under the same lock as getInstance. A null backend clears the instance so the
        // next getInstance uses the default backend.
        synchronized (LOCK) {
            if (backend == null) {
                instance = null; // Will recreate with default backend
            } else {
                instance = new BehaviorSettings(backend);
            }
        }
    }

    /**
     * Retrieves the setting for auto-running the default collection query.
     *
     * @return a boolean indicating whether the default collection query should auto-run.
     */
    public boolean isAutoRunDefaultCollectionQuery() {
        // The default comes from AiSettingsChecker and is written to the file on first read. After
        // that the stored value wins.
        return store.getOrCompute(KEY_AUTO_RUN_DEFAULT_COLLECTION_QUERY, Boolean.class, 
                AiSettingsChecker::isAutoRunDefaultCollectionQuery);
    }

    /**
     * Sets the setting for auto-running the default collection query.
     *
     * @param autoRunDefaultCollectionQuery a boolean to enable or disable auto-running the default collection query.
     */
    public void setAutoRunDefaultCollectionQuery(boolean autoRunDefaultCollectionQuery) {
        store.put(KEY_AUTO_RUN_DEFAULT_COLLECTION_QUERY, autoRunDefaultCollectionQuery);
    }

    /**
     * Returns the current order for scanning schema elements.
     * <p>
     * The scan order is retrieved from settings; if it is not set, the default
     * from {@link AiSettingsChecker} is stored and returned.
     * </p>
     *
     * @return the {@link ScanOrder} indicating the order in which schema documents are scanned.
     */
    public ScanOrder getSchemaScanOrder() {
        // As with the other getters, a missing entry is filled from the checker and persisted.
        return store.getOrCompute(KEY_SCHEMA_SCAN_ORDER, ScanOrder.class, 
                AiSettingsChecker::getSchemaScanOrder);
    }

    /**
     * Sets the order for scanning schema elements.
     * <p>
     * The chosen scan order is stored in settings for later retrieval.
     * </p>
     *
     * @param scanOrder a {@link ScanOrder} value indicating the desired order for scanning schema documents.
     */
    public void setSchemaScanOrder(ScanOrder scanOrder) {
        store.put(KEY_SCHEMA_SCAN_ORDER, scanOrder);
    }

    /**
     * Retrieves the default document ID type from the settings.
     *
     * @return The default DocumentIdType from the settings; the default from AiSettingsChecker if not found.
     */
    public DocumentIdType getDocumentIdDefaultType() {
        return store.getOrCompute(KEY_DOCUMENT_ID_DEFAULT_TYPE, DocumentIdType.class, 
                AiSettingsChecker::getDocumentIdDefaultType);
    }

    /**
     * Sets the default document ID type in the settings.
     *
     * @param documentIdDefaultType The DocumentIdType to be set as the default.
     */
    public void setDocumentIdDefaultType(DocumentIdType documentIdDefaultType) {
        store.put(KEY_DOCUMENT_ID_DEFAULT_TYPE, documentIdDefaultType);
    }
    
    /**
     * Returns the maximum number of query history entries to retain.
     *
     * @return the maximum number of query history entries to retain.
     */
    public int getMaxQueryHistorySize() {
    	// Any stored int is returned as is. The setter accepts any value, including zero or
    	// negatives.
    	return store.getOrCompute(KEY_MAX_QUERY_HISTORY_SIZE, Integer.class, 
    	        AiSettingsChecker::getMaxQueryHistorySize);
    }
    
    /**
     * Sets the maximum number of query history entries to retain.
     *
     * @param maxQueryHistorySize the maximum number of query history entries to retain.
     */
    public void setMaxQueryHistorySize(int maxQueryHistorySize) {
    	store.put(KEY_MAX_QUERY_HISTORY_SIZE, maxQueryHistorySize);
    }

    /**
     * Returns whether to warn the user before executing destructive commands.
     *
     * @return {@code true} if a confirmation prompt should be shown before
     *         executing destructive commands; {@code false} otherwise or if unset.
     */
    public boolean isEnableDestructiveCommandWarning() {
    	// This uses get rather than getOrCompute, so nothing is written on read and no checker
    	// default is consulted.
    	Boolean v = store.get(KEY_ENABLE_DESTRUCTIVE_COMMAND_WARNING, Boolean.class);
    	// A null check before unboxing makes an absent key read as false.
    	return null != v && v;
    }

    /**
     * Sets whether to warn the user before executing destructive commands.
     *
     * @param enableDestructiveCommandWarning a boolean indicating whether to show a confirmation dialog before executing destructive commands.
     */
    public void setEnableDestructiveCommandWarning(boolean enableDestructiveCommandWarning) {
        store.put(KEY_ENABLE_DESTRUCTIVE_COMMAND_WARNING, enableDestructiveCommandWarning);
    }
    
    /**
     * Reports whether OIDC auth tokens should be cached.
     *
     * <p>Defaults to {@code true}.</p>
     *
     * @return {@code true} if tokens are cached, {@code false} otherwise.
     */
    public boolean isEnableCacheOidcTokens() {
    	// The default of true is fixed here rather than taken from the checker, and it is
    	// persisted on first read.
    	return store.getOrCompute(KEY_ENABLE_CACHE_OIDC_TOKENS, Boolean.class, s -> true);
    }

    /**
     * Sets whether OIDC auth tokens should be cached.
     *
     * @param enableCacheOidcTokens {@code true} to enable the token cache,
     * {@code false} to disable.
     */
    public void setEnableCacheOidcTokens(boolean enableCacheOidcTokens) {
    	store.put(KEY_ENABLE_CACHE_OIDC_TOKENS, enableCacheOidcTokens);
    }
}
