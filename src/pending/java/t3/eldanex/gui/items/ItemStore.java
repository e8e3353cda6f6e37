package t3.eldanex.gui.items;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.connman.Connection2;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;

/**
 * The aliases of connection-tree items, kept on this machine only ({@value #FILE_NAME} in the
 * settings folder). An item is found by its connection's id and its path: the database name, and
 * for a collection or view also its name ("id/db" or "id/db/coll").
 */
public class ItemStore {

	static final String FILE_NAME = "item-aliases.properties";

	private final Path file;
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

	/** A collection or view of the database was renamed: its alias now belongs to the new name. */
	public synchronized void updateCollection(Connection2 connection, DatabaseNode database, ColorableItem item,
			String newName) {
		UUID id = connection.getId();
		put(id + "/" + database.getName() + "/" + newName, item.getAlias());
	}

	/** The alias kept for the item; null when it has none. */
	public synchronized String getAlias(ColorableItem item) {
		String key = keyOf(item.getConnectionId(), item);
		return key == null ? null : load().getProperty(key);
	}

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
		if (alias == null || alias.isEmpty()) {
			props.remove(key);
		} else {
			props.setProperty(key, alias);
		}
		try {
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
