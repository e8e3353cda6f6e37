package t3.utils.export;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A file that a script job unit writes its output to: its folder and its file name (the field
 * names are kept for reading stored jobs).
 */
public class DocsView extends HandlerEntry {
	public static final String TYPE = "FILE";

	private String aOv;
	private String bwQ;

	private DocsView(String folder, String fileName) {
		this.aOv = folder;
		this.bwQ = fileName;
	}

	public static DocsView fromPath(String path) {
		Path file = Paths.get(path);
		return new DocsView(file.getParent() == null ? "" : file.getParent().toString(), file.getFileName() == null ? "" : file.getFileName().toString());
	}

	public String getFolder() {
		return aOv;
	}

	public String getFileName() {
		return bwQ;
	}

	public Path getPath() {
		return aOv.isEmpty() ? Paths.get(bwQ) : Paths.get(aOv, bwQ);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Map toMap() {
		Map map = new HashMap();
		map.put("type", TYPE);
		map.put("folder", aOv);
		map.put("fileName", bwQ);
		return map;
	}

	public static DocsView fromMap(Map map) {
		return new DocsView((String) map.get("folder"), (String) map.get("fileName"));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DocsView other && Objects.equals(aOv, other.aOv) && Objects.equals(bwQ, other.bwQ);
	}

	@Override
	public int hashCode() {
		return Objects.hash(aOv, bwQ);
	}

	@Override
	public String toString() {
		return getPath().toString();
	}
}
