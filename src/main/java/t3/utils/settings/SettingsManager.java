package t3.utils.settings;

import t3.utils.connman.intellishell.IntelliShellPreferencesComposite.ResultLayout;
import t3.utils.settings.view.AiViewType;

/**
 * The IntelliShell preferences kept in the settings file: the view results open in, where the
 * results are laid out, the length of the command history, the shell timeout and the result tab
 * options (the latter are the values {@link IntelliShellSettings} falls back on).
 */
public final class SettingsManager {

	static final String KEY_DISPLAY_MODE = "intelliShellDisplayMode";
	static final String KEY_RESULT_LAYOUT = "intelliShellResultLayout";
	static final String KEY_HISTORY_LIMIT = "intelliShellHistoryLimit";
	static final String KEY_SHELL_TIMEOUT = "intelliShellTimeout";
	static final String KEY_SHOW_TAB_ON_RUN = "autoRunDefaultIntelliShellQuery";
	static final String KEY_LIMIT_RESULT_TABS = "shouldLimitIntelliShellResultTabs";
	static final String KEY_MAX_RESULT_TABS = "maxNumOfIntelliShellOutputTabs";
	static final String KEY_QUERY_ASSIST = "enableQueryAssistByDefault";

	private static final SettingsManager INSTANCE = new SettingsManager();

	/**
	 * Created once with the manager, so getQueryAssistPreferences always returns the same object.
	 */
	private final QueryAssistPreferences queryAssistPreferences = new QueryAssistPreferences();

	private SettingsManager() {
	}

	public static SettingsManager getInstance() {
		return INSTANCE;
	}

	private static AiSettingsChecker settings() {
		return AiSettingsChecker.getInstance();
	}

	/** The view IntelliShell shows results in. */
	public AiViewType getDisplayMode() {
		Object value = settings().getValue(KEY_DISPLAY_MODE);
		// A missing or unknown name falls back to TREE_VIEW instead of failing. The same holds for
		// the result layout, which falls back to BELOW_EDITOR.
		for (AiViewType type : AiViewType.values()) {
			if (type.name().equals(value)) return type;
		}
		return AiViewType.TREE_VIEW;
	}

	public void setDisplayMode(AiViewType mode) {
		settings().putValue(KEY_DISPLAY_MODE, mode.name());
	}

	public ResultLayout getResultLayout() {
		Object value = settings().getValue(KEY_RESULT_LAYOUT);
		for (ResultLayout layout : ResultLayout.values()) {
			if (layout.name().equals(value)) return layout;
		}
		return ResultLayout.BELOW_EDITOR;
	}

	/**
	 * @param save whether the settings file is written at once
	 */
	public void setResultLayout(ResultLayout layout, boolean save) {
		settings().putValue(KEY_RESULT_LAYOUT, layout.name());
		// Without save the value is only put; writing it waits for a later save() call.
		if (save) {
			settings().save();
		}
	}

	/** Commands kept in the history of an IntelliShell tab. */
	public int getHistoryLimit() {
		// Only an Integer counts. A missing value, or one stored as another number type such as a
		// Long, gives 100.
		return settings().getValue(KEY_HISTORY_LIMIT) instanceof Integer limit ? limit : 100;
	}

	public void setHistoryLimit(int limit) {
		settings().putInt(KEY_HISTORY_LIMIT, limit);
	}

	/** Seconds a shell command may run before IntelliShell stops waiting; 0 waits forever. */
	public int getShellTimeout() {
		// Same rule as the history limit, with a default of 0.
		return settings().getValue(KEY_SHELL_TIMEOUT) instanceof Integer timeout ? timeout : 0;
	}

	public void setShellTimeout(int seconds) {
		settings().putInt(KEY_SHELL_TIMEOUT, seconds);
	}

	public void setShowTabOnRun(Boolean showTabOnRun) {
		settings().putValue(KEY_SHOW_TAB_ON_RUN, showTabOnRun);
	}

	public void setLimitResultTabs(boolean limit) {
		settings().putBoolean(KEY_LIMIT_RESULT_TABS, limit);
	}

	public void setMaxResultTabs(int max) {
		settings().putInt(KEY_MAX_RESULT_TABS, max);
	}

	public QueryAssistPreferences getQueryAssistPreferences() {
		return queryAssistPreferences;
	}

	/** Whether new IntelliShell tabs open with query assist on. */
	public static final class QueryAssistPreferences {

		private QueryAssistPreferences() {
		}

		public boolean isDefaultEnabled() {
			// Query assist is on when nothing is stored.
			return settings().getBoolean(KEY_QUERY_ASSIST, true);
		}

		/**
		 * @param save whether the settings file is written at once
		 */
		public void setDefaultEnabled(boolean enabled, boolean save) {
			settings().putBoolean(KEY_QUERY_ASSIST, enabled);
			// Without save the value is only put; writing it waits for a later save() call.
			if (save) {
				settings().save();
			}
		}
	}
}
