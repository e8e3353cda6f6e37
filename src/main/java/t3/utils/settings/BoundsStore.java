/*
 * Keeps dialog sizes and locations as two-element int arrays in a map handed in by the package,
 * under keys of the form "slot:key", where the slot is size, location, sharedSize or
 * sharedLocation. Loads return the caller's default when an entry is missing or malformed, and
 * saves ignore null. The get and saveShared methods forward to these load and save pairs. All map
 * access is synchronized on the map itself.
 */
package t3.utils.settings;

import java.util.Map;

import org.eclipse.swt.graphics.Point;

/**
 * Remembered sizes and locations of dialogs, by dialog key. Each key has two slots: its own
 * ("size", "location") and a shared/default one used by dialogs that share their bounds. Values
 * are kept in the global settings ({@link AiSettingsChecker}) and written by its save.
 */
public class BoundsStore {

	/**
	 * Used as given, without a copy, so other holders of the same map see every save.
	 */
	private final Map<String, int[]> bounds;

	BoundsStore(Map<String, int[]> bounds) {
		this.bounds = bounds;
	}

	private Point load(String slot, String key, Point defaultValue) {
		int[] value;
		synchronized (bounds) {
			// For example, loadSize("find", p) looks up "size:find".
			value = bounds.get(slot + ":" + key);
		}
		// A stored array of the wrong length, such as {800}, yields the default instead of failing
		// on the index.
		return value == null || value.length != 2 ? defaultValue : new Point(value[0], value[1]);
	}

	private void save(String slot, String key, Point value) {
		// A null value leaves any stored entry unchanged rather than removing it.
		if (value == null) return;
		synchronized (bounds) {
			bounds.put(slot + ":" + key, new int[] { value.x, value.y });
		}
	}

	public Point loadSize(String key, Point defaultSize) {
		return load("size", key, defaultSize);
	}

	public void saveSize(String key, Point size) {
		save("size", key, size);
	}

	public Point loadLocation(String key, Point defaultLocation) {
		return load("location", key, defaultLocation);
	}

	public void saveLocation(String key, Point location) {
		save("location", key, location);
	}

	public Point loadSizeDefault(String key, Point defaultSize) {
		return load("sharedSize", key, defaultSize);
	}

	public void saveSizeDefault(String key, Point size) {
		save("sharedSize", key, size);
	}

	public Point loadLocationDefault(String key, Point defaultLocation) {
		return load("sharedLocation", key, defaultLocation);
	}

	public void saveLocationDefault(String key, Point location) {
		save("sharedLocation", key, location);
	}

	public Point getSize(String key, Point defaultSize) {
		return loadSize(key, defaultSize);
	}

	public Point getLocation(String key, Point defaultLocation) {
		return loadLocation(key, defaultLocation);
	}

	public Point getSharedSize(String key, Point defaultSize) {
		return loadSizeDefault(key, defaultSize);
	}

	public Point getSharedLocation(String key, Point defaultLocation) {
		return loadLocationDefault(key, defaultLocation);
	}

	public void saveSharedSize(String key, Point size) {
		saveSizeDefault(key, size);
	}

	public void saveSharedLocation(String key, Point location) {
		saveLocationDefault(key, location);
	}
}
