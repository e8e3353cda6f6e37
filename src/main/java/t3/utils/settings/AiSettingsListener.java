package t3.utils.settings;

import java.util.Set;

/**
 * Told by {@link AiSettingsChecker#save()} which settings keys changed.
 */
@FunctionalInterface
public interface AiSettingsListener {

	/**
	 * Called with the set of changed keys that one save reports.
	 */
	void settingsChanged(Set<String> changedKeys);
}
