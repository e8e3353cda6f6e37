package t3.utils.prefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;

/**
 * A small named set of text properties kept in one file. {@link #getStore(String)} keeps the
 * file {@code <name>.properties} in the settings folder. Changes are written by {@link #save()}.
 */
public class PropertyStore {

	/** Largest file that {@link #getStore(String)} reads. */
	private static final int DEFAULT_MAX_SIZE = 1024 * 1024;

	private final File file;
	private final Properties properties = new Properties();

	private PropertyStore(File file) {
		this.file = file;
	}

	/** The store of the given name in the settings folder. */
	public static PropertyStore getStore(String name) {
		// The file is named after the store, e.g. "recent" gives recent.properties, resolved by
		// AppPaths.
		return open(DEFAULT_MAX_SIZE, AppPaths.resolve(name + ".properties").toFile());
	}

	public static PropertyStore forName(String name) {
		return getStore(name);
	}

	/**
	 * The store kept in {@code file}. A file larger than {@code maxSize} bytes, or one that cannot
	 * be read, is not read and the store starts empty.
	 */
	public static PropertyStore open(int maxSize, File file) {
		PropertyStore store = new PropertyStore(file);
		if (file.isFile()) {
			// A file that is too large is left unread. The store then starts empty, and a later
			// save replaces that file with the store's contents.
			if (file.length() > maxSize) {
				Logger.warn("Ignoring {}: it is larger than {} bytes", file, maxSize);
			} else {
				try (InputStream in = Files.newInputStream(file.toPath())) {
					store.properties.load(in);
				} catch (IOException | IllegalArgumentException e) {
					Logger.error(e, "Could not read {}", file);
				}
			}
		}
		return store;
	}

	/**
	 * Every accessor locks the store itself, so reads and writes from several threads do not
	 * interleave.
	 */
	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	public synchronized String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/** Sets the value; null removes the key. */
	public synchronized void setProperty(String key, Object value) {
		// Values are kept as text: true is stored as "true", 5 as "5".
		if (value == null) properties.remove(key);
		else properties.setProperty(key, String.valueOf(value));
	}

	public String get(String key) {
		return getProperty(key);
	}

	public void put(String key, Object value) {
		setProperty(key, value);
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public void putString(String key, String value) {
		setProperty(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		// A missing key gives the default. Any value other than "true" (ignoring case) reads as
		// false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public void setBoolean(String key, boolean value) {
		setProperty(key, value);
	}

	public synchronized void remove(String key) {
		properties.remove(key);
	}

	/** Writes the store to its file (through a temporary file, so a failed write keeps the old one). */
	public synchronized void save() {
		try {
			// The absolute file is used so that a bare file name still has a parent folder.
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) dir.mkdirs();
			// The temporary file lies next to the target, so the move stays within one folder.
			// When writing it fails, the old file is untouched.
			File tmp = new File(dir, file.getName() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
				properties.store(out, null);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Failures are only logged, and the caller is not told.
			Logger.error(e, "Could not write {}", file);
		}
	}
}
