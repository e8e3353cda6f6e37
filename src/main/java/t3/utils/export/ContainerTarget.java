/*
 * Names an output container by a type string and an optional path, and stores it as a plain map
 * that fromMap reads back. Equality and the hash use both fields, so two folder targets match only
 * with identical path strings.
 */
package t3.utils.export;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Where an export's output goes when it is not a collection: a folder (one file per unit), a single
 * file, or the clipboard.
 */
public final class ContainerTarget {

    public static final String FOLDER = "FOLDER";
    public static final String FILE = "FILE";
    public static final String CLIPBOARD = "CLIPBOARD";

    private final String type;
    private final String path;

    public ContainerTarget(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public static ContainerTarget folder(String path) {
        return new ContainerTarget(FOLDER, path);
    }

    public static ContainerTarget file(String path) {
        return new ContainerTarget(FILE, path);
    }

    public static ContainerTarget clipboard() {
        return new ContainerTarget(CLIPBOARD, null);
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean isClipboard() {
        return CLIPBOARD.equals(type);
    }

    /**
     * The path is left out when null, so a clipboard target's map holds only its type.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("type", type);
        if (path != null) {
            map.put("path", path);
        }
        return map;
    }

    /** Null when the map holds no known type or a file target has no path. */
    public static ContainerTarget fromMap(Map map) {
        // A type that is missing or not a String gives null.
        if (map == null || !(map.get("type") instanceof String type)) {
            return null;
        }
        Object path = map.get("path");
        // A clipboard target ignores any stored path.
        if (CLIPBOARD.equals(type)) {
            return clipboard();
        }
        // Folder and file targets need a non-blank path: type FOLDER with path "  " gives null,
        // and so does any unknown type.
        if ((FOLDER.equals(type) || FILE.equals(type)) && path instanceof String p && !p.isBlank()) {
            return new ContainerTarget(type, p);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContainerTarget other && Objects.equals(type, other.type) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }

    @Override
    public String toString() {
        // For folder and file targets this is the path itself, so it is null when the public
        // constructor was given no path.
        return isClipboard() ? "Clipboard" : path;
    }
}
