package t3.eldanex.gui.history;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import app.utils.AppPaths;

/**
 * A history of queries kept in a settings file of its own: a list of entries (maps) stored under
 * a key, newest first, at most {@link #MAX_ENTRIES}. Subclasses name the file and key and turn
 * the stored maps into their entries.
 */
public abstract class HistoryBase {

	public static final int MAX_ENTRIES = 100;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * null until getEntries loads the history the first time.
	 */
	private List<Object> entries;

	protected abstract String getStorageKey();

	protected abstract String getSettingsFileName();

	/** The entries from the stored maps ({@link #readRawEntries()}); null when nothing is stored. */
	protected abstract List loadHistory();

	/** The entries, newest first. */
	public synchronized List getEntries() {
		if (entries == null) {
			List loaded = loadHistory();
			// A copy, so add can change it; nothing stored gives an empty list.
			entries = loaded == null ? new ArrayList<>() : new ArrayList<>(loaded);
		}
		// Callers see a read-only view; only add changes the entries.
		return Collections.unmodifiableList(entries);
	}

	/** Adds an entry as the newest one and stores the history; the map is what is stored for it. */
	public synchronized void add(Object entry, Map<String, Object> stored) {
		// Loads the entries first, so the new one goes in front of the stored ones.
		getEntries();
		entries.add(0, entry);
		// The stored maps are read again from the file and kept apart from the entries; both are
		// trimmed to MAX_ENTRIES, e.g. 101 after an add drops the oldest one.
		List<Map<String, Object>> raw = readRawEntries();
		raw = raw == null ? new ArrayList<>() : new ArrayList<>(raw);
		raw.add(0, stored);
		while (entries.size() > MAX_ENTRIES) {
			entries.remove(entries.size() - 1);
		}
		while (raw.size() > MAX_ENTRIES) {
			raw.remove(raw.size() - 1);
		}
		// A failed write is only logged; the entry stays in memory until the program ends.
		write(raw);
	}

	/** The stored maps, newest first; null when the file does not exist or cannot be read. */
	protected List<Map<String, Object>> readRawEntries() {
		Path file = file();
		// A missing file, or a directory in its place, counts as nothing stored.
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			Map<String, List<Map<String, Object>>> stored = GSON.fromJson(reader,
					new TypeToken<Map<String, List<Map<String, Object>>>>() {
					}.getType());
			if (stored == null) {
				return null;
			}
			List<Map<String, Object>> list = stored.get(getStorageKey());
			if (list == null) {
				return null;
			}
			// Gson reads numbers as doubles; the time is written back as a whole number.
			for (Map<String, Object> map : list) {
				Object time = map.get(HistoryEntryKeys.getTimestampKey());
				if (time instanceof Double value) {
					map.put(HistoryEntryKeys.getTimestampKey(), value.longValue());
				}
			}
			return list;
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Could not read the history {}", file);
			return null;
		}
	}

	/** The entries as this history keeps them: the list given. */
	protected List toEntries(List history) {
		return history;
	}

	private void write(List<Map<String, Object>> raw) {
		Map<String, Object> stored = new LinkedHashMap<>();
		// The file holds this one key; any other key in it is not written back.
		stored.put(getStorageKey(), raw);
		try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
			GSON.toJson(stored, writer);
		} catch (IOException e) {
			Logger.warn(e, "Could not write the history {}", file());
		}
	}

	private Path file() {
		return AppPaths.resolve(getSettingsFileName());
	}
}
