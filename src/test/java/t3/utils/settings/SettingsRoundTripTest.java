/*
 * Writes settings through one instance and reads them back through a fresh instance over the same
 * file, so each check sees what reached disk rather than what sits in memory. Every test works in
 * its own temporary folder. BehaviorSettings goes through a JsonFileStore; AiSettingsChecker is
 * written with save().
 */
package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class SettingsRoundTripTest {

	@Test
	void sectionStoreWritesPropertiesJsonAndReadsItBack(@TempDir Path settingsDir) throws Exception {
		Path file = settingsDir.resolve("properties.json");
		// No save call follows the setters: the second store reads the file straight away, so each
		// setter must already have written properties.json.
		BehaviorSettings written = new BehaviorSettings(new JsonFileStore(file));
		written.setMaxQueryHistorySize(42);
		written.setEnableDestructiveCommandWarning(true);

		BehaviorSettings read = new BehaviorSettings(new JsonFileStore(file));
		assertEquals(42, read.getMaxQueryHistorySize());
		assertTrue(read.isEnableDestructiveCommandWarning());
		// Checks the on-disk layout: the section's values sit under a "behaviorSettings" object.
		JsonObject section = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
				.getAsJsonObject("behaviorSettings");
		assertEquals(42, section.get("maxQueryHistorySize").getAsInt());
	}

	@Test
	void globalSettingsSurviveSaveAndReload(@TempDir Path settingsDir) {
		Path file = settingsDir.resolve(AiSettingsChecker.FILE_NAME);
		AiSettingsChecker settings = new AiSettingsChecker(file);
		// A file that does not exist yet counts as a first run; once saved, the reloaded instance
		// is no longer one.
		assertTrue(settings.isFirstRun());
		settings.setPurgeAge("3:Month(s)");
		settings.getChoiceStore().storeChoice("Drop collection", 1);
		settings.save();

		AiSettingsChecker reloaded = new AiSettingsChecker(file);
		assertFalse(reloaded.isFirstRun());
		assertEquals("3:Month(s)", reloaded.getPurgeAge());
		assertEquals(1, reloaded.getChoiceStore().getStoredChoice("Drop collection"));
		// A dialog with no stored choice gives -1.
		assertEquals(-1, reloaded.getChoiceStore().getStoredChoice("Other dialog"));
	}

	@Test
	void savedDefaultReadPreferenceTagSetsAreReadBack(@TempDir Path settingsDir) {
		Path file = settingsDir.resolve(AiSettingsChecker.FILE_NAME);
		AiSettingsChecker settings = new AiSettingsChecker(file);
		settings.putValue("defaultReadPreferenceTagSets", new ArrayList<>(List.of("dc:east")));
		settings.save();

		// A value put in by its key through putValue comes back from getDefaultOptions after a
		// reload.
		assertEquals(List.of("dc:east"), new AiSettingsChecker(file).getDefaultOptions());
	}
}
