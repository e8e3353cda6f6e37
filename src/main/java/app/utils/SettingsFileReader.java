package app.utils;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Reads settings files written as one JSON object of named entries, each entry a map of its
 * values (as the ".settings" files of the bookmarks).
 */
public final class SettingsFileReader {

	private static final SettingsFileReader INSTANCE = new SettingsFileReader();
	/**
	 * LinkedHashMap keeps the entries in file order. The inner maps are raw, so Gson fills them
	 * with its default types: numbers as Double, objects as maps.
	 */
	private static final Type ENTRIES = new TypeToken<LinkedHashMap<String, Map>>() {
	}.getType();

	/**
	 * Gson is thread-safe, so the single instance can share it.
	 */
	private final Gson gson = new Gson();

	private SettingsFileReader() {
	}

	public static SettingsFileReader getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the entries of the file by name; null when the file does not exist or cannot be read
	 */
	public Map<String, Map> read(Path file) {
		if (file == null || !Files.isRegularFile(file)) {
			return null;
		}
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			// An empty file also gives null.
			return gson.fromJson(reader, ENTRIES);
		} catch (IOException | JsonParseException e) {
			Logger.warn(e, "Could not read the settings file {}", file);
			return null;
		}
	}
}
