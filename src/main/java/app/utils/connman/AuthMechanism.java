/*
 * Lists the supported authentication mechanisms, each with a lowercase key and a display label.
 * Callers resolve a mechanism from a stored key with fromString, or from a connection summary
 * string with fromAuthString, and both fall back to DEFAULT when nothing matches. The
 * display-label helper consults the current license and marks the mechanisms that need the
 * enterprise edition.
 */
package app.utils.connman;

import org.apache.commons.lang3.StringUtils;

import t3.common.license.LicenseEntry;
import app.utils.Edition;
import app.utils.PermissionChecker;

public enum AuthMechanism {
    NONE("none", "None"),
    SHA256("sha256", "Basic (SCRAM-SHA-256)"),
    SHA1("normal", "Legacy (SCRAM-SHA-1)"),
    X509("x509", "X.509"),
    KERBEROS("kerberos", "Kerberos (GSSAPI)"),
    LDAP("ldap", "LDAP (PLAIN)"),
    MONGODB_AWS("iam", "AWS Identity and Access Management (IAM)"),
    OIDC("oidc", "MongoDB OIDC");

    /**
     * isDefault compares against this field at call time, and both lookups return it when nothing
     * matches.
     */
    public static AuthMechanism DEFAULT = NONE;

    private final String name;
    private final String displayName;

    AuthMechanism(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public static AuthMechanism fromString(String name) {
        // The input is lowercased because every key is lowercase, so "SHA256" resolves to SHA256;
        // the input must be non-null, and an unknown key such as "foo" yields DEFAULT.
        name = name.toLowerCase();
        for (AuthMechanism mode : values()) {
            if (mode.name.equals(name)) {
                return mode;
            }
        }
        return DEFAULT;
    }

    /**
     * Tags are tested in a fixed order and the first hit wins, so "[LDAP] bob @ admin" gives LDAP
     * before the untagged " @ " check is reached; blank input gives DEFAULT.
     */
    public static AuthMechanism fromAuthString(String authString) {
        if (StringUtils.isBlank(authString)) {
            return DEFAULT;
        }

        if (authString.contains("[Kerberos] ")) {
            return KERBEROS;
        }

        if (authString.contains("[LDAP] ")) {
            return LDAP;
        }

        if (authString.contains("[X.509] ")) {
            return X509;
        }

        if (authString.contains("[IAM] ")) {
            return MONGODB_AWS;
        }

        if (authString.contains("[OIDC] ")) {
            return OIDC;
        }

        if (authString.contains(" @ ")) {
            return SHA256;
        }

        return DEFAULT;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // Returns the key, not the label, so fromString(mechanism.toString()) gives back the same
        // constant.
        return name;
    }

    public String getDisplayNameWithLicenseRestriction() {
        LicenseEntry licenseEntry = PermissionChecker.getLicense();
        // Only these four mechanisms get the enterprise suffix, and only while the current license
        // is not enterprise; the license is read on every call.
        boolean disabled = this == MONGODB_AWS || this == LDAP || this == KERBEROS || this == OIDC;
        return disabled && !licenseEntry.isEnterprise() ? getDisplayName() + " - Studio 3T " + Edition.ENTERPRISE.displayString() : getDisplayName();
    }
}
