package app.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries objects of a drag and drop inside the program. The drag sends only a name as text; the
 * objects themselves are kept here under that name until the drag ends, and a drop target of the
 * program reads them back by the name it receives.
 */
public final class ObjectTransfer {

	/** The name under which the connection tree's dragged items travel. */
	public static final String DEFAULT = "connection-tree-items";

	/**
	 * One entry per name: a second drag under the same name replaces the objects of the first.
	 */
	private static final Map<String, Object> objects = new ConcurrentHashMap<>();

	private ObjectTransfer() {
	}

	/** Keeps the objects of a drag that started under the given name. */
	public static void put(String name, Object data) {
		// ConcurrentHashMap rejects null values, so a null put removes the entry instead.
		if (data == null) {
			objects.remove(name);
		} else {
			objects.put(name, data);
		}
	}

	/** The objects dragged under the name, or null when no drag of the program carries that name. */
	public static Object get(String name) {
		// ConcurrentHashMap.get throws on a null key, hence the check.
		return name == null ? null : objects.get(name);
	}

	/** Forgets the objects once their drag has ended. */
	public static void clear(String name) {
		objects.remove(name);
	}
}
