package t3.utils.settings;

import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import t3.utils.settings.AiSettingsChecker;
import t3.utils.config.settings.observe.ObservableManager;
import t3.utils.gui.prefs.dialog.colors.model.DataTypeView;

/**
 * Singleton class to manage editor settings stored in properties.json. Provides
 * methods to retrieve and update various editor preferences such as font
 * height, font name, tab width, line wrap settings, and color definitions.
 * 
 *
 * <p>
 * This class uses a double-checked lock pattern to ensure a single instance of
 * the class is created.
 * </p>
 * 
 * <p>
 * Settings are stored in the "properties.json" file under the key
 * "editorTextFormattingSettings". If a specific setting is not found, default
 * values are used.
 * </p>
 * 
 */
public class EditorSettings implements ObservableManager {
    /**
     * Each key is both the JSON field name inside the section and the property name sent to
     * listeners. Renaming a value here orphans whatever is already saved under the old name.
     */
    public static final String KEY_EDITOR_FONT_HEIGHT = "editorFontHeight";
    public static final String KEY_EDITOR_FONT_NAME = "editorFontName";
    public static final String KEY_EDITOR_FONT_STYLE = "editorFontStyle";
    public static final String KEY_EDITOR_TAB_WIDTH = "editorTabWidth";
    public static final String KEY_WORD_WRAP_STATE = "wordWrapState";
    /**
     * This key holds the whole map of per-key wrap flags. A change to a single flag is announced
     * under KEY_WORD_WRAP_STATE instead.
     */
    static final String KEY_WORD_WRAP_STATES = "wordWrapStates";
    public static final String KEY_EDITOR_COLOR_DEFINITIONS = "editorColorDefinitions";
    public static final String KEY_AUTO_COMPLETE_BRACKET_PAIRS = "autoCompleteBracketPairs";
    /**
     * SECTION_KEY represents the section where editor text formatting settings
     * are stored.
     */
    static final String SECTION_KEY = "editorTextFormattingSettings";

    /** Lock object for synchronization */
    private static final Object LOCK = new Object();

    /**
     * Listeners belong to this instance only. An instance created by setBackend, or after a null
     * reset, starts with no listeners.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /** Instance of the EditorSettings class. */
    private static volatile EditorSettings instance;

    /** Unified settings store */
    private final SettingsStore store;

    /**
     * Private constructor for EditorSettings.
     * Uses the default backend (PropertiesHolder.PROPERTIES_BACKEND).
     */
    private EditorSettings() {
        store = new SettingsStore(SECTION_KEY);
    }

    /**
     * Private constructor for EditorSettings with a custom backend.
     * 
     * @param backend The settings backend to use
     */
    private EditorSettings(SettingsBackend backend) {
        store = new SettingsStore(backend, SECTION_KEY);
    }

    /**
     * Returns the singleton instance of EditorSettings, creating it if necessary.
     *
     * @return The singleton instance of EditorSettings.
     */
    public static EditorSettings getInstance() {
        // Double-checked locking. Because instance is volatile, threads that skip the lock still
        // see a fully constructed object.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new EditorSettings();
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
        // This shares LOCK with getInstance, so swapping the backend cannot interleave with lazy
        // creation.
        synchronized (LOCK) {
            if (backend == null) {
                instance = null; // Will recreate with default backend
            } else {
                instance = new EditorSettings(backend);
            }
        }
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * Retrieves the editor font height.
     *
     * @return The font height of the editor.
     */
    public int getEditorFontHeight() {
        // getOrCompute writes the default into the section on first read, so even a read can
        // create the entry in the file.
        return store.getOrCompute(KEY_EDITOR_FONT_HEIGHT, Integer.class, AiSettingsChecker::getEditorFontHeight);
    }

    /**
     * Sets the editor font height.
     *
     * @param fontHeight The height of the font to set for the editor.
     */
    public void setEditorFontHeight(int fontHeight) {
        // The old value is read before the put so the event carries the prior height. If the key
        // was unset, this read also persists the default.
        int oldVal = getEditorFontHeight();
        store.put(KEY_EDITOR_FONT_HEIGHT, fontHeight);
        firePropertyChange(KEY_EDITOR_FONT_HEIGHT, oldVal, fontHeight);
    }

    /**
     * Retrieves the editor font name.
     *
     * @return The name of the font used in the editor.
     */
    public String getEditorFontName() {
        return store.getOrCompute(KEY_EDITOR_FONT_NAME, String.class, AiSettingsChecker::getEditorFontName);
    }

    /**
     * Sets the editor font name.
     *
     * @param name The name of the font to set for the editor.
     */
    public void setEditorFontName(String name) {
        String oldVal = getEditorFontName();
        store.put(KEY_EDITOR_FONT_NAME, name);
        firePropertyChange(KEY_EDITOR_FONT_NAME, oldVal, name);
    }

    /**
     * Retrieves the editor font style.
     *
     * @return The style of the font used in the editor.
     */
    public int getEditorFontStyle() {
        return store.getOrCompute(KEY_EDITOR_FONT_STYLE, Integer.class, AiSettingsChecker::getEditorFontStyle);
    }

    /**
     * Sets the editor font style.
     *
     * @param fontStyle The style of the font to set for the editor.
     */
    public void setEditorFontStyle(int fontStyle) {
        int oldVal = getEditorFontStyle();
        store.put(KEY_EDITOR_FONT_STYLE, fontStyle);
        firePropertyChange(KEY_EDITOR_FONT_STYLE, oldVal, fontStyle);
    }

    /**
     * Retrieves the tab width for the editor.
     *
     * @return The tab width used in the editor.
     */
    public int getEditorTabWidth() {
        return store.getOrCompute(KEY_EDITOR_TAB_WIDTH, Integer.class, AiSettingsChecker::getEditorTabWidth);
    }

    /**
     * Sets the tab width for the editor.
     *
     * @param tabWidth The width of the tab (number of spaces) to set for the editor.
     */
    public void setEditorTabWidth(int tabWidth) {
        int oldVal = getEditorTabWidth();
        store.put(KEY_EDITOR_TAB_WIDTH, tabWidth);
        firePropertyChange(KEY_EDITOR_TAB_WIDTH, oldVal, tabWidth);
    }

    /**
     * Retrieves the line wrap setting for the editor.
     *
     * @param key The key for retrieving whether line wrap is enabled in the editor.
     * @return {@code true} if line wrap is enabled, {@code false} otherwise.
     */
    public boolean isWordWrapEnabled(String key) {
        // A missing key counts as false. Stored values must be JSON booleans, because anything
        // else fails the Boolean cast.
        Map wordWrapStates = getWordWrapStates();
        return (Boolean) wordWrapStates.getOrDefault(key, false);
    }

    /**
     * Sets the line wrap setting for the editor.
     *
     * @param key The key for retrieving whether line wrap is enabled in the editor.
     * @param enabled {@code true} if line wrap should be enabled, {@code false}
     *                otherwise.
     */
    public void setWordWrapEnabled(String key, boolean enabled) {
        // This is captured before the map is rebuilt, so the single-key event reports the previous
        // flag.
        boolean oldVal = isWordWrapEnabled(key);
        Map wordWrapStates = getWordWrapStates();
        // A fresh copy keeps the old map passed to setWordWrapStates distinct from the new one.
        // All other keys are carried over unchanged.
        Map newWrapStates = new HashMap(wordWrapStates);
        newWrapStates.put(key, enabled);
        // Two events fire in sequence. The first is KEY_WORD_WRAP_STATES with the whole maps, then
        // KEY_WORD_WRAP_STATE with this key's flags only. For example, turning "a" on gives
        // {a:false} to {a:true}, then false to true.
        setWordWrapStates(newWrapStates);
        firePropertyChange(KEY_WORD_WRAP_STATE, oldVal, enabled);
    }

    /**
     * Retrieves word wrap states map from settings.
     */
    Map getWordWrapStates() {
        // When absent, the default map comes from AiSettingsChecker and is saved on first read.
        return store.getOrCompute(KEY_WORD_WRAP_STATES, Map.class, AiSettingsChecker::getWordWrapStates);
    }

    /**
     * Sets word wrap states map in settings.
     */
    void setWordWrapStates(Map states) {
        Map oldVal = getWordWrapStates();
        store.put(KEY_WORD_WRAP_STATES, states);
        firePropertyChange(KEY_WORD_WRAP_STATES, oldVal, states);
    }

    /**
     * Retrieves the color definitions for the editor.
     *
     * @return The editor color definitions as a DataTypeView.
     */
    public DataTypeView getEditorColorDefinitions() {
        // The section stores the plain map form. Every call builds a new DataTypeView from the
        // file, so edits to a returned view are not saved until setEditorColorDefinitions.
        return DataTypeView.fromMap(store.getOrCompute(KEY_EDITOR_COLOR_DEFINITIONS, Map.class, 
                settings -> settings.getEditorColorDefinitions().toMap()));
    }

    /**
     * Sets the color definitions for the editor.
     *
     * @param colorDefinitions The editor color definitions as a DataTypeView.
     */
    public void setEditorColorDefinitions(DataTypeView colorDefinitions) {
        DataTypeView oldVal = getEditorColorDefinitions();
        // Both storage and the event use the map form, so listeners receive maps rather than
        // DataTypeView objects.
        store.put(KEY_EDITOR_COLOR_DEFINITIONS, colorDefinitions.toMap());
        firePropertyChange(KEY_EDITOR_COLOR_DEFINITIONS, oldVal.toMap(), colorDefinitions.toMap());
    }

    /**
     * Retrieves the setting for auto-completing bracket pairs in the editor.
     *
     * @return {@code true} if bracket pairs should be auto-completed, {@code false}
     *         otherwise.
     */
    public boolean isAutoCompleteBracketPairs() {
        return store.getOrCompute(KEY_AUTO_COMPLETE_BRACKET_PAIRS, Boolean.class, AiSettingsChecker::isAutoCompleteBracketPairs);
    }

    /**
     * Sets the auto-complete bracket pairs setting in the editor.
     *
     * @param enabled {@code true} if bracket pairs should be auto-completed,
     *                {@code false} otherwise.
     */
    public void setAutoCompleteBracketPairs(boolean enabled) {
        // Boxed to match the Object-based event arguments.
        Boolean oldVal = isAutoCompleteBracketPairs();
        store.put(KEY_AUTO_COMPLETE_BRACKET_PAIRS, enabled);
        firePropertyChange(KEY_AUTO_COMPLETE_BRACKET_PAIRS, oldVal, enabled);
    }

}
