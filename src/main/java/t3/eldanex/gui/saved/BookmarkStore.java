package t3.eldanex.gui.saved;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import app.utils.AppPaths;
import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.querybuilder.ScriptBookmark;
import t3.eldanex.gui.sql.SqlBookmark;
import t3.utils.query.QueryDefinition;

/**
 * The user's saved queries and their folders, kept in "saved-queries.json" in the settings
 * folder. Listeners hear of every change.
 */
public final class BookmarkStore {

	static final String FILE_NAME = "saved-queries.json";

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/** The kinds of item by the key they are stored under. */
	private static final Map<String, Function<String, QueryContext>> KINDS = Map.of(
			BookmarkFolder.TYPE, name -> new BookmarkFolder(name, Instant.now()),
			QueryDefinition.TYPE, name -> new QueryDefinition("{}"),
			AggregationItem.TYPE, name -> new AggregationItem(name, ""),
			ScriptBookmark.TYPE, name -> new ScriptBookmark(name, ""),
			SqlBookmark.TYPE, name -> new SqlBookmark(name, ""));

	/**
	 * Copy-on-write, so a listener may add or remove listeners while it is being notified.
	 */
	private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private BookmarkStore() {
	}

	/** Every saved item and folder. */
	public static synchronized List<QueryContext> getAll() {
		return getAll(file());
	}

	/** Every item and folder saved in the file (the user's, or a git repository's). */
	public static synchronized List<QueryContext> getAll(Path file) {
		List<QueryContext> items = new ArrayList<>();
		// Null means the file could not be read; it is then listed as empty.
		List<Map<String, Object>> stored = read(file);
		for (Map<String, Object> map : stored == null ? List.<Map<String, Object>>of() : stored) {
			Function<String, QueryContext> kind = KINDS.get(map.get("type"));
			// Unknown kinds are left out of the list but stay in the file, because save rewrites
			// the stored maps and not the items.
			if (kind == null) {
				Logger.warn("Skipping a saved item of unknown kind {}", map.get("type"));
				continue;
			}
			QueryContext item = kind.apply((String) map.get("name"));
			item.readMap(map);
			items.add(item);
		}
		return items;
	}

	/** The stored form of an item, as it is shared with other users. */
	public static Map<String, Object> exportItem(QueryContext item) {
		return item.toMap();
	}

	/** An item in its stored form (as another user shared it), not yet stored; null for an unknown kind. */
	public static QueryContext importItem(Map<String, Object> map) {
		Function<String, QueryContext> kind = KINDS.get(map.get("type"));
		if (kind == null) {
			return null;
		}
		QueryContext item = kind.apply((String) map.get("name"));
		item.readMap(map);
		// An imported item goes to the top level. Its id is kept, so saving it with replace false
		// fails when that id is already stored.
		item.setParentId(null);
		return item;
	}

	/** The items (and folders) directly in the folder; null for the top level. */
	public static List<QueryContext> getChildren(UUID folderId) {
		// Each call reads the whole file again.
		return getAll().stream().filter(item -> java.util.Objects.equals(item.getParentId(), folderId)).toList();
	}

	public static Optional<QueryContext> find(UUID id) {
		return getAll().stream().filter(item -> item.getId().equals(id)).findFirst();
	}

	/**
	 * Stores the item, replacing the stored item with its id; with replace false, an item whose id
	 * is stored already is not written. False when the item was not stored.
	 */
	public static synchronized boolean save(QueryContext item, boolean replace) {
		return save(file(), item, replace);
	}

	/** The same in the given file (the user's, or a git repository's). */
	public static synchronized boolean save(Path file, QueryContext item, boolean replace) {
		List<Map<String, Object>> stored = read(file);
		// An unreadable file is never overwritten; the change is dropped and false is returned.
		if (stored == null) {
			return false;
		}
		// Ids are compared by their string form.
		int index = indexOf(stored, item.getId());
		if (index >= 0 && !replace) {
			return false;
		}
		if (index >= 0) {
			stored.set(index, item.toMap());
		} else {
			stored.add(item.toMap());
		}
		return write(file, stored);
	}

	/** Removes the item, and the items of a folder with it. */
	public static synchronized boolean delete(QueryContext item) {
		List<Map<String, Object>> stored = read(file());
		if (stored == null) {
			return false;
		}
		// removed grows while it is walked, so folders inside folders are followed to any depth.
		// Example: folder A holds folder B, which holds query C; removed goes [A], [A, B], [A, B,
		// C].
		List<String> removed = new ArrayList<>(List.of(item.getId().toString()));
		for (int i = 0; i < removed.size(); i++) {
			String parent = removed.get(i);
			stored.stream().filter(map -> parent.equals(map.get("parentId"))).forEach(map -> removed.add((String) map.get("id")));
		}
		boolean changed = stored.removeIf(map -> removed.contains(map.get("id")));
		// When the id was not stored, nothing is written and no listener is called.
		return changed && write(file(), stored);
	}

	public static void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public static void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	private static int indexOf(List<Map<String, Object>> stored, UUID id) {
		for (int i = 0; i < stored.size(); i++) {
			if (id.toString().equals(stored.get(i).get("id"))) {
				return i;
			}
		}
		return -1;
	}

	private static Path file() {
		return AppPaths.resolve(FILE_NAME);
	}

	private static List<Map<String, Object>> read(Path file) {
		// A missing file is an empty store, so the first save creates it.
		if (!Files.isRegularFile(file)) {
			return new ArrayList<>();
		}
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			List<Map<String, Object>> stored = GSON.fromJson(reader, new TypeToken<List<LinkedHashMap<String, Object>>>() {
			}.getType());
			// Gson gives null for an empty file.
			return stored == null ? new ArrayList<>() : new ArrayList<>(stored);
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Could not read the saved queries {}", file);
			return null;
		}
	}

	private static boolean write(Path file, List<Map<String, Object>> stored) {
		try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			GSON.toJson(stored, writer);
		} catch (IOException e) {
			Logger.error(e, "Could not write the saved queries {}", file);
			return false;
		}
		// Listeners run only after a successful write, on the saving thread and still inside the
		// store's lock.
		listeners.forEach(Runnable::run);
		return true;
	}
}
