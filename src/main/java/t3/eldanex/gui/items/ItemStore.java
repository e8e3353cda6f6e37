package t3.eldanex.gui.items;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.eldanex.gui.documents.DocumentViewListener;

/**
 * The aliases of connection-tree items, kept on this machine only ({@value #FILE_NAME} in the
 * settings folder). An item is found by its connection's id and its path: the database name, and
 * for a collection or view also its name ("id/db" or "id/db/coll"). The open tabs of collections
 * and views register here to follow the renames.
 */
public class ItemStore {

	static final String FILE_NAME = "item-aliases.properties";

	private final Path file;
	/**
	 * Registering and unregistering are not synchronized, so the list must allow a rename to
	 * iterate over it while tabs are added or removed.
	 */
	private final List<DocumentViewListener> tabs = new CopyOnWriteArrayList<>();
	/**
	 * Null until first use; load fills it once and every later call reuses it, so the file is read
	 * at most once per store.
	 */
	private Properties aliases;

	public ItemStore() {
		this(AppPaths.resolve(FILE_NAME));
	}

	ItemStore(Path file) {
		this.file = file;
	}

	/** Keeps the item's alias, or forgets it when the item has none. */
	public synchronized void save(ColorableItem item) {
		String key = keyOf(item.getConnectionId(), item);
		if (key != null) {
			put(key, item.getAlias());
		}
	}

	/**
	 * A collection or view of the database was renamed: its alias now belongs to the new name. The
	 * item still has its old name.
	 */
	public synchronized void updateCollection(MongoServerConnection connection, DatabaseNode database, ColorableItem item,
			String newName) {
		UUID id = connection.getId();
		// An alias moves by removing the old key and writing the new one; each put rewrites the
		// file, so a rename writes it twice.
		put(id + "/" + database.getName() + "/" + item.getName(), null);
		put(id + "/" + database.getName() + "/" + newName, item.getAlias());
		if (item instanceof RevealTarget target) {
			for (DocumentViewListener tab : tabs) {
				tab.onCollectionRenamed(connection, database, target, newName);
			}
		}
	}

	/** The collection or view whose alias this is (the last part of its path); null when none has it. */
	public synchronized String findName(String alias) {
		Properties props = load();
		for (String key : props.stringPropertyNames()) {
			// The limit 3 keeps a collection name containing "/" whole in parts[2]; database keys
			// have only two parts and are skipped.
			String[] parts = key.split("/", 3);
			// The first match in the key iteration order wins, so when several collections share
			// an alias which one is returned is not fixed.
			if (parts.length == 3 && alias.equals(props.getProperty(key))) {
				return parts[2];
			}
		}
		return null;
	}

	/** Tabs showing a collection or view, told when one is renamed. */
	public void register(DocumentViewListener tab) {
		tabs.add(tab);
	}

	public void unregister(DocumentViewListener tab) {
		tabs.remove(tab);
	}

	public void addListener(DocumentViewListener tab) {
		register(tab);
	}

	public void removeListener(DocumentViewListener tab) {
		unregister(tab);
	}

	/** The alias kept for the item; null when it has none. */
	public synchronized String getAlias(ColorableItem item) {
		String key = keyOf(item.getConnectionId(), item);
		return key == null ? null : load().getProperty(key);
	}

	/**
	 * The alias kept for the database of the connection, or for its collection or view when a
	 * name is given; null when it has none.
	 */
	public synchronized String findAlias(UUID connectionId, String database, String name) {
		if (connectionId == null || database == null) {
			return null;
		}
		// Without a name this is the database key "id/db"; with one, "id/db/name".
		return load().getProperty(connectionId + "/" + database + (name == null ? "" : "/" + name));
	}

	/**
	 * Only databases and collections have keys; for any other item save does nothing and getAlias
	 * returns null.
	 */
	private static String keyOf(UUID connectionId, ColorableItem item) {
		if (connectionId == null) {
			return null;
		}
		if (item instanceof DatabaseNode database) {
			return connectionId + "/" + database.getName();
		}
		if (item instanceof CollectionNode collection) {
			return connectionId + "/" + collection.getDatabase().getName() + "/" + collection.getName();
		}
		return null;
	}

	private void put(String key, String alias) {
		Properties props = load();
		// An empty alias counts as none, so the key is removed and a blank alias is never stored.
		if (alias == null || alias.isEmpty()) {
			props.remove(key);
		} else {
			props.setProperty(key, alias);
		}
		try {
			// The whole map is written on every change; when writing fails the change still holds
			// in memory and is only logged.
			Files.createDirectories(file.getParent());
			try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				props.store(out, "Aliases of connection-tree items");
			}
		} catch (IOException e) {
			Logger.error(e, "Cannot save the aliases to {}", file);
		}
	}

	private Properties load() {
		if (aliases == null) {
			// A missing or unreadable file leaves the store empty and is not read again; the next
			// save writes only what is in memory.
			aliases = new Properties();
			if (Files.isRegularFile(file)) {
				try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					aliases.load(in);
				} catch (IOException e) {
					Logger.error(e, "Cannot read the aliases from {}", file);
				}
			}
		}
		return aliases;
	}
}
