package app.utils.connman;

/**
 * The URI schemes of MongoDB connection strings.
 */
public enum UriScheme {
    STANDARD ("standard"),
    SRV ("srv");

    private final String name;

    public static UriScheme DEFAULT = STANDARD;

    UriScheme(String name) {
        this.name = name;
    }

    /**
     * Retrieves the UriScheme enum based on the string value.
     *
     * @param s The string to check
     * @return The corresponding UriScheme enum, or the default UriScheme if not found
     */
    public static UriScheme fromString(String s) {
        // Matches case-insensitively against the lower-case names, and unknown text falls back to
        // DEFAULT. A null string throws NullPointerException.
        s = s.toLowerCase();
        for (UriScheme us : UriScheme.values())
            if (us.toString().equals(s))
                return us;

        return DEFAULT;
    }

    @Override
    public String toString() {
        // fromString matches against this name, so changing it changes parsing as well.
        return name;
    }

    /**
     * Checks if the current UriScheme is the STANDARD scheme.
     *
     * @return true if the current UriScheme is the STANDARD scheme,
     *         false otherwise
     */
    public boolean isStandard() {
        return STANDARD == this;
    }

    /**
     * Checks if the current UriScheme is the SRV scheme.
     *
     * @return true if the current UriScheme is the SRV scheme, false otherwise
     */
    public boolean isSRV() {
        return SRV == this;
    }
}
