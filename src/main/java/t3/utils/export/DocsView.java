/*
 * Holds an output file location as a folder and a file name. It is built from a path string or a
 * stored map, and turned back into a Path, a map or a string. The map carries "type" set to TYPE,
 * which HandlerEntry.fromMap checks before passing the map here.
 */
package t3.utils.export;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A file that a script job unit writes its output to: its folder and its file name (the field
 * aliases in ScriptJob.registerConverters keep stored jobs readable).
 */
public class DocsView extends HandlerEntry {
	public static final String TYPE = "FILE";

	private String folder;
	private String fileName;

	private DocsView(String folder, String fileName) {
		this.folder = folder;
		this.fileName = fileName;
	}

	/**
	 * A path with no parent, e.g. "out.json", gives folder "" and file name "out.json"; a missing
	 * part becomes "" rather than null.
	 */
	public static DocsView fromPath(String path) {
		Path file = Paths.get(path);
		return new DocsView(file.getParent() == null ? "" : file.getParent().toString(), file.getFileName() == null ? "" : file.getFileName().toString());
	}

	public String getFolder() {
		return folder;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * An empty folder is left out, so "out.json" comes back as the bare relative name.
	 */
	public Path getPath() {
		return folder.isEmpty() ? Paths.get(fileName) : Paths.get(folder, fileName);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Map toMap() {
		Map map = new HashMap();
		map.put("type", TYPE);
		map.put("folder", folder);
		map.put("fileName", fileName);
		return map;
	}

	/**
	 * Reads the keys toMap writes; a missing key leaves that part null.
	 */
	public static DocsView fromMap(Map map) {
		return new DocsView((String) map.get("folder"), (String) map.get("fileName"));
	}

	@Override
	public boolean equals(Object o) {
		// Two entries are equal when both folder and file name match, nulls included.
		return o instanceof DocsView other && Objects.equals(folder, other.folder) && Objects.equals(fileName, other.fileName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(folder, fileName);
	}

	@Override
	public String toString() {
		return getPath().toString();
	}
}
