package t3.utils.appdata;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.saved.QueryContext;
import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.querybuilder.ScriptBookmark;
import t3.eldanex.gui.sql.SqlBookmark;
import app.utils.SettingsFileReader;
import t3.utils.query.QueryDefinition;

/**
 * Read-only reader for saved bookmark entries from the regular edition.
 *
 * Reads four `.settings` files from the product settings' roaming folder:
 *
 * - `bookmarks.settings` → {@code QueryDefinition.fromSettings}
 * - `sql-bookmark.settings` → {@code SqlBookmark.fromSettings}
 * - `aggregation-bookmark.settings` → {@code AggregationItem.fromSettings}
 * - `script-bookmark.settings` → {@code ScriptBookmark.fromSettings}
 *
 * Each decoder returns a {@link QueryContext}. The four result lists are concatenated into a single flat list.
 */
public final class BookmarkLoader {
	private BookmarkLoader() {
		// Utility class
	}

	/**
	 * Loads all saved bookmark entries from the product settings' roaming folder.
	 *
	 * @return the concatenated list of all bookmarks, or an empty list if no files exist or none parse
	 */
	@SuppressWarnings("unchecked")
	public static List loadBookmarks() {
		List result = new ArrayList<>();
		result.addAll(
				readBookmarks("bookmarks.settings", (BiFunction<Map, AtomicBoolean, QueryDefinition>) QueryDefinition::fromSettings));
		result.addAll(
				readBookmarks("sql-bookmark.settings", (BiFunction<Map, AtomicBoolean, SqlBookmark>) SqlBookmark::fromSettings));
		result.addAll(readBookmarks("aggregation-bookmark.settings",
				(BiFunction<Map, AtomicBoolean, AggregationItem>) AggregationItem::fromSettings));
		result.addAll(
				readBookmarks("script-bookmark.settings", (BiFunction<Map, AtomicBoolean, ScriptBookmark>) ScriptBookmark::fromSettings));
		// List.copyOf gives an unmodifiable list and throws if any element is null.
		return List.copyOf(result);
	}

	/**
	 * Reads a single bookmark settings file and decodes each entry via the supplied factory.
	 *
	 * Entries are stored under the keys "0", "1", ... up to the number of entries. Missing entries are skipped,
	 * and an entry whose decoding fails is logged and skipped; the rest of the file still loads.
	 *
	 * @param fileName the file name within the product settings' roaming folder
	 * @param factory  decodes one entry map into a bookmark
	 * @return the list of bookmarks parsed from this file, or an empty list if the file is missing or all entries fail
	 */
	private static List readBookmarks(String fileName, BiFunction factory) {
		Path path = AppDataPaths.getProductRoamingFile(fileName);
		Map<String, Map> data = SettingsFileReader.getInstance().read(path);
		// A null read result is treated as a missing file.
		if (data == null) {
			return List.of();
		}
		List result = new ArrayList<>();
		// Keys are probed from "0" up to size-1. For example, keys "0" and "2" give size 2, so "0"
		// is read but "2" is never reached. Keys that are not numbers still count toward the size.
		for (int index = 0; index < data.size(); index++) {
			Map entry = data.get(Integer.toString(index));
			if (entry == null) {
				continue;
			}
			try {
				// Each entry gets a fresh AtomicBoolean, and its value after decoding is not read
				// here.
				result.add((QueryContext) factory.apply(entry, new AtomicBoolean()));
			} catch (RuntimeException ex) {
				Logger.warn(ex, "Failed to read a bookmark entry from {0} — skipping.", path);
			}
		}
		return result;
	}
}
