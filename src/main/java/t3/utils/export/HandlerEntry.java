package t3.utils.export;

import java.util.Map;

/**
 * Where the output of a script job unit goes; stored as a map whose "type" names the kind.
 */
public abstract class HandlerEntry {

	public abstract String getType();

	public abstract Map toMap();

	/** Null for a map of an unknown kind. */
	public static HandlerEntry fromMap(Map map) {
		// FILE is the only kind known here; a null map also gives null.
		if (map != null && DocsView.TYPE.equals(map.get("type"))) {
			return DocsView.fromMap(map);
		}
		return null;
	}
}
