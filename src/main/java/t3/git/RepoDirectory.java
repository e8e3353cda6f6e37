package t3.git;

import java.io.File;

/** Local filesystem path to a git repository. Use {@link #asFile()} for any File-typed API call. */
public record RepoDirectory(String value) {
    /**
     * Builds a new File on each call. The path is not checked for existence.
     */
    public File asFile() { return new File(value); }
}
