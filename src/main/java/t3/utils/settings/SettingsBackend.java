package t3.utils.settings;

import com.google.gson.JsonObject;

/**
 * Where settings sections are kept: each section is one JSON object stored under its name.
 */
public interface SettingsBackend {

	/** A copy of the section's data; an empty object if the section is not stored. */
	JsonObject getSection(String sectionName);

	/** Replaces the whole section. */
	void putSection(String sectionName, JsonObject sectionData);
}
