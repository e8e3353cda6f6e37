package app.utils;

/**
 * One command line option of an external tool: a name such as "--out" and an optional value
 * (often a path).
 */
public class PathOption {

    private final String key;
    private final String value;

    public PathOption(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Same as getKey.
     */
    public String getName() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** The value, for options whose value is a file or folder. */
    public String getPath() {
        // Same as getValue.
        return value;
    }

    public boolean hasValue() {
        // An empty value still counts as a value.
        return value != null;
    }

    @Override
    public String toString() {
        // For example key "--out" with value "dump" gives "--out=dump"; without a value only the
        // key.
        return hasValue() ? key + "=" + value : key;
    }
}
