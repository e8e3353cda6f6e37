package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.Serializer;
import app.utils.docsview.ValueDisplayMode;
import t3.utils.config.ScanOrder;
import t3.utils.config.model.DocumentIdType;
import t3.utils.connman.version.ServerVersion;
import t3.utils.crypto.KeyStoreType;
import t3.utils.export.ExportJsonMode;
import t3.utils.gui.eula.EulaVersion;
import t3.utils.settings.keys.SettingKey;
import t3.utils.settings.view.AiViewType;

/**
 * The global settings of the program (the legacy settings that predate the section stores of
 * properties.json, which take their first values from here). All values are kept by key in one
 * map, written by {@link #save()} to {@code settings.xml} in the settings folder; a getter returns
 * its default while its key is not stored. Listeners hear which keys changed on each save.
 */
public class AiSettingsChecker {

	/**
	 * Resolved in the settings folder by getInstance.
	 */
	static final String FILE_NAME = "settings.xml";

	// keys of nested stores
	static final String KEY_DIALOG_BOUNDS = "dialogBounds";
	static final String KEY_DIALOG_CHOICES = "dialogChoices";
	static final String KEY_PANE_SIZES = "paneSizes";
	static final String KEY_LEGACY_SECTIONS = "legacySections";

	/** Keys whose change concerns the AI helper. */
	private static final Set<String> AI_KEYS = Set.of("aiEnabled", "aiDisabled", "aiAutoExecute", "aiFetchSize");

	/**
	 * volatile so that the double-checked getInstance never sees a partly built object.
	 */
	private static volatile AiSettingsChecker instance;

	private final Path file;
	private final Map<String, Object> values;
	/**
	 * True only when the file was missing; an unreadable file counts as existing.
	 */
	private final boolean firstRun;
	/**
	 * Filled by set and the nested stores, emptied by save and refresh; guarded by this object's
	 * lock.
	 */
	private final Set<String> changedKeys = new HashSet<>();
	/**
	 * Copy-on-write so listeners can be added or removed while others are being told.
	 */
	private final List<AiSettingsListener> listeners = new CopyOnWriteArrayList<>();

	AiSettingsChecker(Path file) {
		this.file = file;
		Map<String, Object> loaded = read(file);
		this.firstRun = loaded == null;
		this.values = loaded == null ? new LinkedHashMap<>() : loaded;
	}

	/** The settings of the settings folder, read on first use. */
	public static AiSettingsChecker getInstance() {
		// The volatile field is read once here, and once more under the lock.
		AiSettingsChecker result = instance;
		if (result == null) {
			synchronized (AiSettingsChecker.class) {
				if (instance == null) instance = new AiSettingsChecker(AppPaths.resolve(FILE_NAME));
				result = instance;
			}
		}
		return result;
	}

	/** The default settings (the same values as {@link #getInstance()}). */
	public static AiSettingsChecker getDefaults() {
		// All of these return the one shared instance, so changes through any of them show in all.
		return getInstance();
	}

	public static AiSettingsChecker currentSettings() {
		return getInstance();
	}

	public static AiSettingsChecker getPreferences() {
		return getInstance();
	}

	/** True if any of the changed keys is an AI helper setting. */
	public static boolean hasAiSettings(Collection<?> changedKeys) {
		// Keys are compared by equals, so only strings can match.
		return changedKeys.stream().anyMatch(AI_KEYS::contains);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> read(Path file) {
		// A missing file yields null, which marks the first run.
		if (!Files.isRegularFile(file)) return null;
		try (InputStream in = Files.newInputStream(file)) {
			Object stored = Serializer.getXStream().fromXML(in);
			// Copied into a new map so it can be changed whatever map type was read.
			if (stored instanceof Map) return new LinkedHashMap<>((Map<String, Object>) stored);
			Logger.warn("Ignoring {}: it holds no settings", file);
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Could not read the settings from {}", file);
		}
		// An unreadable file, or one holding no map, yields empty settings; the next save replaces
		// that file.
		return new LinkedHashMap<>();
	}

	// ---- storage ----

	/** Writes all settings to the settings file and tells the listeners what changed. */
	public void save() {
		Set<String> changed;
		synchronized (this) {
			try {
				// toAbsolutePath, since a bare file name has no parent.
				Files.createDirectories(file.toAbsolutePath().getParent());
				// Writing a sibling file first and moving it over leaves the old file whole when
				// writing fails.
				Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
				try (OutputStream out = Files.newOutputStream(tmp)) {
					Serializer.getXStream().toXML(values, out);
				}
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException | RuntimeException e) {
				Logger.error(e, "Could not write the settings to {}", file);
			}
			// The keys are taken and cleared whether or not writing succeeded.
			changed = new HashSet<>(changedKeys);
			changedKeys.clear();
		}
		// Listeners run outside the lock, so they can read settings or save again; nothing is sent
		// when no key changed.
		if (!changed.isEmpty()) for (AiSettingsListener listener : listeners) listener.settingsChanged(changed);
	}

	/** Reads the settings file again, dropping unsaved changes. */
	public void refresh() {
		Set<String> changed;
		synchronized (this) {
			Map<String, Object> loaded = read(file);
			// Reports every key present before or after, changed or not; listeners are told even
			// when that set is empty.
			changed = new HashSet<>(values.keySet());
			values.clear();
			// A file that is now missing resets every setting to its default.
			if (loaded != null) values.putAll(loaded);
			changed.addAll(values.keySet());
			changedKeys.clear();
		}
		for (AiSettingsListener listener : listeners) listener.settingsChanged(changed);
	}

	public void addListener(AiSettingsListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AiSettingsListener listener) {
		listeners.remove(listener);
	}

	/** True if there was no settings file when the program started. */
	public boolean isFirstRun() {
		return firstRun;
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> T get(String key, T defaultValue) {
		// Missing or null values give the default, as does a value of another class: a Long under
		// a key read with default 0 reads as 0. With a null default any stored value is returned.
		Object value = values.get(key);
		if (value == null) return defaultValue;
		try {
			if (defaultValue != null && !defaultValue.getClass().isInstance(value)) return defaultValue;
			return (T) value;
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}

	private synchronized void set(String key, Object value) {
		// A null value removes the key; the key is marked changed only when the value differs by
		// equals, so setting the same value reports nothing.
		Object old = value == null ? values.remove(key) : values.put(key, value);
		if (!java.util.Objects.equals(old, value)) changedKeys.add(key);
	}

	@SuppressWarnings("unchecked")
	private synchronized <V> Map<String, V> nestedMap(String key) {
		Object value = values.get(key);
		if (!(value instanceof Map)) {
			value = new HashMap<String, V>();
			values.put(key, value);
		}
		return (Map<String, V>) value;
	}

	// ---- values by key ----

	public Object getValue(String key) {
		return get(key, null);
	}

	public void putValue(String key, Object value) {
		set(key, value);
	}

	/** This object as a store of values by key. */
	public AiSettingsChecker getSettings() {
		return this;
	}

	public int getInt(String key) {
		return get(key, 0);
	}

	public void putInt(String key, int value) {
		set(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return get(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		set(key, value);
	}

	/** The variant ("A" or "B") chosen for a part of the program; "B" unless set. */
	public String getValue(SettingKey key) {
		// Stored under "variant." followed by the key's name.
		return get("variant." + key.name(), "B");
	}

	public String getSetting(SettingKey key) {
		return getValue(key);
	}

	public String getVariant(SettingKey key) {
		return getValue(key);
	}

	/** The store of a legacy settings section (kept in the settings file). */
	public SettingsStore getSettingsStore() {
		return new SettingsStore(new SettingsBackend() {
			@Override
			public com.google.gson.JsonObject getSection(String sectionName) {
				// Sections are kept as JSON text that must parse as an object; each call parses a
				// new object, so changes to it are kept only through putSection.
				Object stored = AiSettingsChecker.this.<String>nestedMap(KEY_LEGACY_SECTIONS).get(sectionName);
				return stored == null ? new com.google.gson.JsonObject()
						: com.google.gson.JsonParser.parseString(stored.toString()).getAsJsonObject();
			}

			@Override
			public void putSection(String sectionName, com.google.gson.JsonObject sectionData) {
				synchronized (AiSettingsChecker.this) {
					// Not saved here; the next save writes it.
					AiSettingsChecker.this.<String>nestedMap(KEY_LEGACY_SECTIONS).put(sectionName, sectionData.toString());
					changedKeys.add(KEY_LEGACY_SECTIONS);
				}
			}
		}, "legacy");
	}

	// ---- dialogs ----

	public BoundsStore getBoundsStore() {
		return new BoundsStore(nestedMap(KEY_DIALOG_BOUNDS));
	}

	/** Remembered answers of dialogs with "Don't show this message again". */
	public ChoiceStore getChoiceStore() {
		// Holds nothing itself; the answers live in the nested map.
		return new ChoiceStore();
	}

	public ChoiceStore getDontShowAgainSettings() {
		return getChoiceStore();
	}

	/** Remembered answers of dialogs, by dialog label. */
	public final class ChoiceStore {

		private ChoiceStore() {
		}

		/** The remembered answer, or -1. */
		public int getStoredChoice(String label) {
			synchronized (AiSettingsChecker.this) {
				Integer choice = AiSettingsChecker.this.<Integer>nestedMap(KEY_DIALOG_CHOICES).get(label);
				// -1 stands for no remembered answer.
				return choice == null ? -1 : choice;
			}
		}

		public void storeChoice(String label, int choice) {
			synchronized (AiSettingsChecker.this) {
				AiSettingsChecker.this.<Integer>nestedMap(KEY_DIALOG_CHOICES).put(label, choice);
				changedKeys.add(KEY_DIALOG_CHOICES);
			}
			// Saved after leaving the lock, so listeners are not called while it is held.
			save();
		}

		/** Forgets all answers, so that every dialog shows again. */
		public void reset() {
			set(KEY_DIALOG_CHOICES, null);
			// Removing the key drops every answer at once; the next use creates an empty map.
			save();
		}
	}

	/** Remembered weights of sash panes, by pane key. */
	public PaneSizes getPaneSizes() {
		return new PaneSizes();
	}

	public final class PaneSizes {

		private PaneSizes() {
		}

		public int[] get(String key, int[] defaultSizes) {
			synchronized (AiSettingsChecker.this) {
				int[] sizes = AiSettingsChecker.this.<int[]>nestedMap(KEY_PANE_SIZES).get(key);
				// Stored arrays are cloned in and out, so callers cannot change them; the default
				// is returned as given.
				return sizes == null ? defaultSizes : sizes.clone();
			}
		}

		/**
		 * Not saved here; the next save writes it.
		 */
		public void put(String key, int[] sizes) {
			synchronized (AiSettingsChecker.this) {
				AiSettingsChecker.this.<int[]>nestedMap(KEY_PANE_SIZES).put(key, sizes.clone());
				changedKeys.add(KEY_PANE_SIZES);
			}
		}
	}

	// ---- program ----

	public boolean isEnabled() {
		return get("enabled", true);
	}

	public void setEnabled(boolean enabled) {
		set("enabled", enabled);
	}

	/** The version of the program that wrote the settings. */
	public ServerVersion getSettingsVersion() {
		String version = get("settingsVersion", null);
		try {
			// A missing or unparsable version reads as 0.0.0.
			return version == null ? ServerVersion.of(0, 0, 0) : ServerVersion.parse(version);
		} catch (RuntimeException e) {
			return ServerVersion.of(0, 0, 0);
		}
	}

	public String getFirstInstalledVersion() {
		return get("firstInstalledVersion", "");
	}

	public String getInstallationId() {
		return get("installationId", null);
	}

	public void setInstallationId(String installationId) {
		set("installationId", installationId);
	}

	/** Records the licence key in use (it is read back by the licence code, not here). */
	public void setLicenseKey(String licenseKey) {
		set("licenseKey", licenseKey);
	}

	/** Records that the user accepted this version of the EULA. */
	public void acceptEula(EulaVersion version) {
		set("acceptedEulaVersion", version.id());
	}

	public String getCustomerId() {
		return get("customerId", null);
	}

	/** Records the signed-in user. */
	public void setUser(String user) {
		set("user", user);
	}

	public String getAppName() {
		return get("appName", "");
	}

	public String getThemeName() {
		return get("themeName", "");
	}

	public boolean hasPendingNotice() {
		return get("pendingNotice", false);
	}

	public void setPendingNotice(boolean pendingNotice) {
		set("pendingNotice", pendingNotice);
	}

	public void clearPendingNotice() {
		set("pendingNotice", null);
	}

	public void setLastPromoDate(String date) {
		set("lastPromoDate", date);
	}

	public boolean shouldDeleteLicenseFile() {
		return get("deleteLicenseFile", false);
	}

	public boolean isShowConnectionManagerAtStartUp() {
		return get("showConnectionManagerAtStartUp", true);
	}

	public boolean isQuickstartEnabled() {
		return get("quickstartEnabled", true);
	}

	public boolean isTeamSharingEnabled() {
		return get("teamSharingEnabled", true);
	}

	public boolean isNotifyAboutUpdates() {
		return get("notifyAboutUpdates", true);
	}

	public boolean isCheckForUpdates() {
		return get("checkForUpdates", true);
	}

	public boolean isSendAnonymousTelemetryData() {
		return get("sendAnonymousTelemetryData", true);
	}

	public void setMyResourcesVisible(boolean visible) {
		set("myResourcesVisible", visible);
	}

	// ---- toolbar ----

	public int getToolbarIconSize() {
		return get("toolbarIconSize", 24);
	}

	public void setIconSize(int size) {
		set("toolbarIconSize", size);
	}

	public boolean getToolbarShowLabels() {
		return get("toolbarShowLabels", true);
	}

	public void setShowIcons(boolean showLabels) {
		set("toolbarShowLabels", showLabels);
	}

	// ---- encryption ----

	/** The key store stored secrets are encrypted with; null when never chosen (the default store). */
	public KeyStoreType getKeyStoreType() {
		Object value = get("keyStoreType", null);
		// Stored as the constant's name, not as the enum itself.
		return value == null ? null : KeyStoreType.valueOf(value.toString());
	}

	/**
	 * null removes the key, so the default store is used again.
	 */
	public void setKeyStoreType(KeyStoreType keyStoreType) {
		set("keyStoreType", keyStoreType == null ? null : keyStoreType.name());
	}

	// ---- views and queries ----

	public ViewType getDefaultView() {
		return get("defaultView", ViewType.COLLECTION_VIEW);
	}

	public void setDefaultView(ViewType view) {
		set("defaultView", view);
	}

	public ViewType getViewType() {
		return getDefaultView();
	}

	public ViewType getMode() {
		return getDefaultView();
	}

	public AiViewType getDefaultViewType() {
		return get("defaultViewType", AiViewType.TREE_VIEW);
	}

	public void setDefaultViewType(AiViewType viewType) {
		set("defaultViewType", viewType);
	}

	public int getPageSize() {
		return get("pageSize", 50);
	}

	public int getDefaultPageSize() {
		return getPageSize();
	}

	/**
	 * Kept under an AI key, so a change to it counts for hasAiSettings.
	 */
	public int getFetchSize() {
		return get("aiFetchSize", 50);
	}

	public int getDefaultServerMaxRetries() {
		return get("defaultServerMaxRetries", 3);
	}

	public int getSchemaSamplingPercent() {
		return get("schemaSamplingPercent", 10);
	}

	public boolean isAutoRefresh() {
		return get("autoRefresh", false);
	}

	public boolean isDeferredLoad() {
		return get("deferredLoad", false);
	}

	public boolean isAlphabeticalEnabled() {
		return get("alphabeticalOrder", false);
	}

	public boolean isExpandEmbeddedFieldsByDefault() {
		return get("expandEmbeddedFieldsByDefault", false);
	}

	public boolean isTypeIconsEnabled() {
		return get("typeIcons", true);
	}

	public void setTypeIcons(boolean typeIcons) {
		set("typeIcons", typeIcons);
	}

	public void setTableTypeIcons(boolean typeIcons) {
		setTypeIcons(typeIcons);
	}

	public ValueDisplayMode getDisplaySettings() {
		// The default is the first constant, so reordering ValueDisplayMode changes it.
		return get("valueDisplayMode", ValueDisplayMode.values()[0]);
	}

	public void setValueDisplayMode(ValueDisplayMode mode) {
		set("valueDisplayMode", mode);
	}

	/** How documents are written as JSON in the JSON view and when copied. */
	public ExportJsonMode getJsonMode() {
		return get("jsonMode", ExportJsonMode.JSON_MONGOSH);
	}

	public void setJsonMode(ExportJsonMode jsonMode) {
		set("jsonMode", jsonMode);
	}

	public boolean isAutoRunDefaultCollectionQuery() {
		return get("autoRunDefaultCollectionQuery", true);
	}

	public ScanOrder getSchemaScanOrder() {
		return get("schemaScanOrder", ScanOrder.FIRST);
	}

	public DocumentIdType getDocumentIdDefaultType() {
		return get("documentIdDefaultType", DocumentIdType.OBJECT_ID);
	}

	public int getMaxQueryHistorySize() {
		return get("maxQueryHistorySize", 100);
	}

	// ---- AI helper ----

	public boolean isAiEnabled() {
		return get("aiEnabled", true);
	}

	public boolean isAiDisabled() {
		return get("aiDisabled", false);
	}

	public boolean isAutoExecuteEnabled() {
		return get("aiAutoExecute", false);
	}

	// ---- mongo tools ----

	public boolean isVerbose() {
		return get("toolsVerbose", false);
	}

	public String getExtraArgs() {
		return get("toolsExtraArgs", "");
	}

	public Boolean getEnforceOverride() {
		return get("toolsEnforceOverride", false);
	}

	public boolean isUseCompression() {
		return get("toolsUseCompression", true);
	}

	/** The version of the bundled tools that connections use by default. */
	public t3.utils.tools.ToolVersion getToolsLocation() {
		return t3.utils.tools.ToolVersion.getFromValueOrDefault(get("bundledToolVersion", t3.utils.tools.ToolVersion.DEFAULT.name()));
	}

	/** The bundled shell that connections use by default. */
	public t3.utils.shell.ShellVersion getShellLocation() {
		return t3.utils.shell.ShellVersion.getFromValueOrDefault(get("bundledShellVersion", t3.utils.shell.ShellVersion.DEFAULT.name()));
	}

	/** The mongosh executable: the one set in the settings, else the bundled one. */
	public t3.utils.shell.ShellBinary getShellBinary() {
		// Without a stored path, the bundled mongosh.
		return new t3.utils.shell.ShellBinary(get("mongoShellPath", AppPaths.getBundledMongoshPath().toString()));
	}

	/** The read preference tag sets new connections start with. */
	public List getDefaultOptions() {
		Object value = getValue("defaultReadPreferenceTagSets");
		// Anything but a list reads as an empty list that cannot be changed.
		return value instanceof List ? (List) value : List.of();
	}

	/**
	 * A MongoDB tool ("mongodump") in the tools folder of the settings (by default "mongodb-tools/bin"
	 * in the installation folder); null when it is not there.
	 */
	public t3.utils.tools.ToolBinary findTool(String name) {
		Path folder = Path.of(get("mongoToolsFolder", AppPaths.getInstallDirectory().resolve("mongodb-tools").resolve("bin").toString()));
		// ".exe" is added only on Windows.
		Path file = folder.resolve(org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS ? name + ".exe" : name);
		// null when the file is missing or not executable.
		return Files.isExecutable(file) ? new t3.utils.tools.ToolBinary(file.toString()) : null;
	}

	// ---- legacy UUID ----

	/**
	 * The type a legacy UUID (binary subtype 3) is shown as: LUUID (byte order unknown), JUUID,
	 * CSUUID or PYUUID.
	 */
	public t3.utils.document.FieldType getLegacyUuidType() {
		t3.utils.document.FieldType type = t3.utils.document.FieldType.fromString(get("legacyUuidType", t3.utils.document.FieldType.LUUID.name()));
		// A stored type outside LEGACY_UUID_TYPES reads as LUUID.
		return LEGACY_UUID_TYPES.contains(type) ? type : t3.utils.document.FieldType.LUUID;
	}

	public void setLegacyUuidType(t3.utils.document.FieldType type) {
		set("legacyUuidType", type.name());
	}

	/** The types a legacy UUID can be shown as. */
	public static final List<t3.utils.document.FieldType> LEGACY_UUID_TYPES = List.of(t3.utils.document.FieldType.LUUID,
			t3.utils.document.FieldType.JUUID, t3.utils.document.FieldType.CSUUID, t3.utils.document.FieldType.PYUUID);

	// ---- colours of the data types ----

	/** The colours of the table view. */
	public t3.utils.gui.prefs.dialog.colors.model.DataTypeView getTableViewColors() {
		return colors("tableViewColors", ViewModel.TABLE_COLORS_KEY, t3.utils.gui.prefs.dialog.colors.model.DataTypeView.defaultForDataTypes());
	}

	public void setTableViewColors(t3.utils.gui.prefs.dialog.colors.model.DataTypeView colors) {
		setColors("tableViewColors", ViewModel.TABLE_COLORS_KEY, colors);
	}

	/** The colours of the tree view. */
	public t3.utils.gui.prefs.dialog.colors.model.DataTypeView getTreeViewColors() {
		return colors("treeViewColors", ViewModel.TREE_COLORS_KEY, t3.utils.gui.prefs.dialog.colors.model.DataTypeView.defaultForDataTypes());
	}

	public void setTreeViewColors(t3.utils.gui.prefs.dialog.colors.model.DataTypeView colors) {
		setColors("treeViewColors", ViewModel.TREE_COLORS_KEY, colors);
	}

	/** The colours of the JSON view and the editors. */
	public t3.utils.gui.prefs.dialog.colors.model.DataTypeView getEditorColorDefinitions() {
		return colors("jsonViewColors", ViewModel.EDITOR_COLORS_KEY, t3.utils.gui.prefs.dialog.colors.model.DataTypeView.defaultForEditors());
	}

	public void setJsonViewColors(t3.utils.gui.prefs.dialog.colors.model.DataTypeView colors) {
		setColors("jsonViewColors", ViewModel.EDITOR_COLORS_KEY, colors);
	}

	private t3.utils.gui.prefs.dialog.colors.model.DataTypeView colors(String key, String enabledKey, t3.utils.gui.prefs.dialog.colors.model.DataTypeView defaults) {
		// The enabled flag is kept under its own key and defaults to true; without a stored map
		// the given defaults are used.
		t3.utils.gui.prefs.dialog.colors.model.DataTypeView colors = getValue(key) instanceof Map<?, ?> stored
				? t3.utils.gui.prefs.dialog.colors.model.DataTypeView.fromMap(stored) : defaults;
		colors.setColorsEnabled(getBoolean(enabledKey, true));
		return colors;
	}

	/**
	 * Stores a shallow copy, so later changes to the view's map are kept only by setting it again;
	 * equal colours mark no change.
	 */
	private void setColors(String key, String enabledKey, t3.utils.gui.prefs.dialog.colors.model.DataTypeView colors) {
		set(key, new LinkedHashMap<>(colors.toMap()));
		putBoolean(enabledKey, colors.isColorsEnabled());
	}

	// ---- editor ----

	public int getEditorFontHeight() {
		return get("editorFontHeight", 10);
	}

	public String getEditorFontName() {
		return get("editorFontName", "Monospace");
	}

	public int getEditorFontStyle() {
		return get("editorFontStyle", 0);
	}

	public int getEditorTabWidth() {
		return get("editorTabWidth", 4);
	}

	@SuppressWarnings("rawtypes")
	public Map getWordWrapStates() {
		// The default map is new on each call and not stored, so changes made to it are lost.
		return get("wordWrapStates", new HashMap<>());
	}

	public boolean isAutoCompleteBracketPairs() {
		return get("autoCompleteBracketPairs", true);
	}

	// ---- IntelliShell ----

	public boolean isShouldLimitIntelliShellResultTabs() {
		return get("shouldLimitIntelliShellResultTabs", true);
	}

	public int getMaxNumOfIntelliShellOutputTabs() {
		return get("maxNumOfIntelliShellOutputTabs", 10);
	}

	public Boolean getAutoRunDefaultIntelliShellQuery() {
		return get("autoRunDefaultIntelliShellQuery", true);
	}

	public IntelliShellDefaults getIntelliShellSettings() {
		return new IntelliShellDefaults();
	}

	/** The IntelliShell settings kept here. */
	public final class IntelliShellDefaults {

		private IntelliShellDefaults() {
		}

		public boolean isRetainPreviousResultTabs() {
			return get("retainPreviousResultTabs", false);
		}

		public boolean isAutoActivationStatus() {
			return get("autoActivationStatus", true);
		}

		public boolean isShowRawShellOutput() {
			return get("showRawShellOutput", false);
		}

		public int getRawShellOutputLimit() {
			return get("rawShellOutputLimit", 1000);
		}

		public boolean isPinResultTabsByDefault() {
			return get("pinResultTabsByDefault", false);
		}

		public boolean isEnableQueryAssistByDefault() {
			return get("enableQueryAssistByDefault", true);
		}
	}

	// ---- collection history ----

	public boolean isCollectionHistoryEnabled() {
		return get("collectionHistoryEnabled", true);
	}

	public void setCollectionHistoryEnabled(boolean enabled) {
		set("collectionHistoryEnabled", enabled);
	}

	public boolean isRecordUpdate() {
		return get("collectionHistoryRecordUpdate", true);
	}

	public void setRecordUpdate(boolean recordUpdate) {
		set("collectionHistoryRecordUpdate", recordUpdate);
	}

	public boolean isRecordDeletion() {
		return get("collectionHistoryRecordDeletion", true);
	}

	public void setRecordDeletion(boolean recordDeletion) {
		set("collectionHistoryRecordDeletion", recordDeletion);
	}

	public boolean isPurgeByAge() {
		return get("collectionHistoryPurgeByAge", true);
	}

	public void setPurgeByAge(boolean purgeByAge) {
		set("collectionHistoryPurgeByAge", purgeByAge);
	}

	public boolean isPurgeHistoryByDateLimitEnabled() {
		return isPurgeByAge();
	}

	public boolean isPurgeBySize() {
		return get("collectionHistoryPurgeBySize", true);
	}

	public void setPurgeBySize(boolean purgeBySize) {
		set("collectionHistoryPurgeBySize", purgeBySize);
	}

	public boolean isPurgeHistoryBySizeLimitEnabled() {
		return isPurgeBySize();
	}

	/** The age limit in the form "count:unit" of {@code Period}. */
	public String getPurgeAge() {
		// One month by default.
		return get("collectionHistoryPurgeAge", "1:Month(s)");
	}

	public void setPurgeAge(String age) {
		set("collectionHistoryPurgeAge", age);
	}

	public String getPurgeHistoryDateLimit() {
		return getPurgeAge();
	}

	/** The size limit in the form "amount:unit" of {@code DataSize}. */
	public String getPurgeSize() {
		return get("collectionHistoryPurgeSize", "1:GB");
	}

	public void setPurgeSize(String size) {
		set("collectionHistoryPurgeSize", size);
	}

	public String getPurgeHistorySizeLimit() {
		return getPurgeSize();
	}

	public int getHistoryCleanupVersion() {
		return get("collectionHistoryCleanupVersion", 0);
	}

	public void setHistoryCleanupVersion(int version) {
		set("collectionHistoryCleanupVersion", version);
	}

	public boolean isCollectionHistoryCleanupEnabled() {
		return isPurgeByAge() || isPurgeBySize();
	}

	public boolean isCollectionHistoryWarningSuppressed() {
		return get("collectionHistoryWarningSuppressed", false);
	}

	/** The encryption of stored secrets; new settings start with the current one. */
	public t3.utils.security.EncryptionAlgorithm getEncryptionAlgorithm() {
		try {
			// A missing or unknown name reads as AES_GCM.
			return t3.utils.security.EncryptionAlgorithm.valueOf(get("encryptionAlgorithm", t3.utils.security.EncryptionAlgorithm.AES_GCM.name()));
		} catch (IllegalArgumentException e) {
			return t3.utils.security.EncryptionAlgorithm.AES_GCM;
		}
	}

	public void setEncryptionAlgorithm(t3.utils.security.EncryptionAlgorithm algorithm) {
		set("encryptionAlgorithm", algorithm.name());
	}
}
