package t3.utils.tools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A MongoDB tool executable (mongodump, mongorestore, ...) at a path.
 */
public class ToolBinary {

	private final String path;

	public ToolBinary(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public boolean exists() {
		// False for a missing file as well as for one without execute permission.
		return Files.isExecutable(Paths.get(path));
	}

	/** The file name without its folder, e.g. "mongodump". */
	public String getName() {
		Path file = Paths.get(path).getFileName();
		// A path without a name element, such as a root, is returned whole.
		return file == null ? path : file.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equal only for the identical path string; two spellings of the same file are different
		// tools.
		return o instanceof ToolBinary t && t.path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
