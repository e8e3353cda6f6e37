/*
 * Wraps the path of a shell executable. Two binaries are equal exactly when their path strings are
 * equal, and hashCode hashes that same string.
 */
package t3.utils.shell;

/**
 * A MongoDB shell executable (mongosh) at a path.
 */
public class ShellBinary {

	private final String path;

	public ShellBinary(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ShellBinary s && s.path.equals(path);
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
