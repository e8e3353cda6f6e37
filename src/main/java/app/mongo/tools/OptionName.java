/*
 * Ties each command-line option the application passes to the MongoDB tools to its exact flag
 * text, which getFlag returns for building an argument list.
 */
package app.mongo.tools;

/**
 * The command line options of the MongoDB database tools that the application passes.
 */
public enum OptionName {
    HOST("--host"),
    URI("--uri"),
    USERNAME("--username"),
    PASSWORD("--password"),
    AUTHENTICATION_DATABASE("--authenticationDatabase"),
    AUTHENTICATION_MECHANISM("--authenticationMechanism"),
    AWS_SESSION_TOKEN("--awsSessionToken"),
    /**
     * The --ssl and --tls spellings are separate constants, and each one writes only its own flag
     * text.
     */
    SSL("--ssl"),
    SSL_CA_FILE("--sslCAFile"),
    SSL_PEM_KEY_FILE("--sslPEMKeyFile"),
    SSL_PEM_KEY_PASSWORD("--sslPEMKeyPassword"),
    SSL_ALLOW_INVALID_CERTIFICATES("--sslAllowInvalidCertificates"),
    SSL_ALLOW_INVALID_HOSTNAMES("--sslAllowInvalidHostnames"),
    TLS("--tls"),
    TLS_CA_FILE("--tlsCAFile"),
    TLS_CERTIFICATE_KEY_FILE("--tlsCertificateKeyFile"),
    TLS_CERTIFICATE_KEY_FILE_PASSWORD("--tlsCertificateKeyFilePassword"),
    TLS_ALLOW_INVALID_CERTIFICATES("--tlsAllowInvalidCertificates"),
    TLS_ALLOW_INVALID_HOSTNAMES("--tlsAllowInvalidHostnames"),
    TLS_INSECURE("--tlsInsecure"),
    DB("--db"),
    COLLECTION("--collection"),
    QUERY_FILE("--queryFile"),
    OUT("--out"),
    ARCHIVE("--archive"),
    GZIP("--gzip"),
    OPLOG("--oplog"),
    DUMP_DB_USERS_AND_ROLES("--dumpDbUsersAndRoles"),
    READ_PREFERENCE("--readPreference"),
    DIR("--dir"),
    DROP("--drop"),
    NS_INCLUDE("--nsInclude"),
    NS_FROM("--nsFrom"),
    NS_TO("--nsTo"),
    VERSION("--version");

    /**
     * Holds the flag exactly as written in the constant, leading double dash included; no constant
     * carries a value.
     */
    private final String flag;

    OptionName(String flag) {
        this.flag = flag;
    }

    /**
     * Returns the same text on every call for a given constant, so callers can compare or put it
     * into arguments directly.
     */
    public String getFlag() {
        return flag;
    }
}
