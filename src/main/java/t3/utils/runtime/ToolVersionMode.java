package t3.utils.runtime;

/**
 * How the version of an external tool is found: AUTO runs it with "--version".
 */
public enum ToolVersionMode {
    /**
     * Stored in the settings as "auto" in place of a version number.
     */
    AUTO("auto");

    private final String versionString;

    ToolVersionMode(String versionString) {
        this.versionString = versionString;
    }

    /** The text stored in the settings for this mode instead of a version number. */
    public String getVersionString() {
        return versionString;
    }
}
