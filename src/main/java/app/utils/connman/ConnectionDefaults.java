package app.utils.connman;

/**
 * The defaults for a data store. Also, a set of constant values.
 */
public final class ConnectionDefaults {

    /**
     * Private so the class is never instantiated and holds only static members.
     */
    private ConnectionDefaults() {
        // utility class
    }

    /**
     * Checks if the given scheme indicates an SRV connection.
     * 
     * @param o The scheme to check
     * @return true An SRV connection, false otherwise
     */
    public static boolean isSrv(UriScheme o) {
        // A null scheme gives false rather than throwing.
        return o == UriScheme.SRV;
    }

    /**
     * Retrieves the zero value.
     * 
     * @return 0
     */
    public static int getZero() {
        return 0;
    }

    /**
     * Retrieves the connection timeout in milliseconds.
     * 
     * @return The connection timeout in milliseconds (30000).
     */
    public static int getConnectTimeoutMs() {
        return 30_000;
    }

    /**
     * Retrieves the maximum idle time in milliseconds.
     * 
     * @return The maximum idle time in milliseconds (600000).
     */
    public static int getMaxIdleMs() {
        return 600_000;
    }

    /**
     * Retrieves the default value.
     * 
     * @return Same as getZero(), which is 0.
     */
    public static int getDefaultValue() {
        // Returns the literal 0 rather than calling getZero(), so the two values can differ if
        // only one of them is edited.
        return 0;
    }

    /**
     * Checks if the given authentication mechanism string indicates an external
     * authentication. External authentication mechanisms:
     * LDAP, KERBEROS, MONGODB-AWS, & OIDC
     * 
     * @param authString The authentication mechanism string to check.
     * @return true if the authentication mechanism is external, false otherwise.
     */
    public static boolean isExternalAuthMechanism(String authString) {
        // Parses the string first, then applies the same rule as isExternalAuth. An unrecognized
        // string is judged by whatever fromAuthString returns for it.
        return isExternalAuth(AuthMechanism.fromAuthString(authString));
    }

    /**
     * Checks if the given authentication mechanism is an external authentication mechanism.
     * External authentication mechanisms:
     * LDAP, KERBEROS, MONGODB-AWS, & OIDC
     * 
     * @param mechanism The authentication mechanism to check.
     * @return true if the mechanism is an external authentication, false otherwise.
     */
    public static boolean isExternalAuth(AuthMechanism mechanism) {
        // A null mechanism throws NullPointerException, since a switch on an enum dereferences its
        // value.
        switch (mechanism) {
            case KERBEROS:
            case LDAP:
            case MONGODB_AWS:
            case OIDC:
                return true;
            // Any mechanism not listed here counts as not external, including constants added to
            // AuthMechanism later.
            default:
                return false;
        }
    }

    /**
     * Retrieves the default connection scheme.
     * 
     * @return The default connection scheme, which is "mongodb".
     */
    public static String getScheme() {
        return "mongodb";
    }
    
}
