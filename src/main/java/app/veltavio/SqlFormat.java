package app.veltavio;

import java.util.Locale;

import app.veltavio.tosql.SqlTypeMapping;

/**
 * The kinds of SQL server the application connects to, with their JDBC URL form.
 */
public enum SqlFormat {
    MYSQL("jdbc:mariadb://", 3306, '`'),
    POSTGRESQL("jdbc:postgresql://", 5432, '"'),
    ORACLE("jdbc:oracle:thin:@//", 1521, '"'),
    MSSQL("jdbc:sqlserver://", 1433, '"'),
    DB2("jdbc:db2://", 50000, '"'),
    SYBASE("jdbc:sybase:Tds:", 5000, '"'),
    H2("jdbc:h2:", 0, '"');

    private final String urlPrefix;
    private final int defaultPort;
    private final char quote;

    SqlFormat(String urlPrefix, int defaultPort, char quote) {
        this.urlPrefix = urlPrefix;
        this.defaultPort = defaultPort;
        this.quote = quote;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public boolean isOracle() {
        return this == ORACLE;
    }

    public boolean isMySQL() {
        return this == MYSQL;
    }

    public boolean isDB2() {
        return this == DB2;
    }

    public boolean isMSSQL() {
        return this == MSSQL;
    }

    public boolean isPostgreSQL() {
        return this == POSTGRESQL;
    }

    public boolean isSybase() {
        return this == SYBASE;
    }

    /** The JDBC URL of a database on a server. */
    public String buildUrl(String host, int port, String database) {
        // H2 URLs carry only the database; host and port are ignored.
        if (this == H2) {
            return urlPrefix + database;
        }
        String separator = this == MSSQL ? ";databaseName=" : "/";
        return urlPrefix + host + ":" + (port > 0 ? port : defaultPort) + (database == null || database.isEmpty() ? "" : separator + database);
    }

    /** The kind of server a JDBC URL names; MariaDB and MySQL URLs both give MYSQL. */
    public static SqlFormat fromUrl(String url) {
        // Locale.ROOT keeps case folding the same whatever the default locale is.
        String u = url.toLowerCase(Locale.ROOT);
        // Checked before the loop because MYSQL's own prefix covers only MariaDB URLs.
        if (u.startsWith("jdbc:mariadb:") || u.startsWith("jdbc:mysql:")) {
            return MYSQL;
        }
        for (SqlFormat format : values()) {
            // Matches only up to the second colon of each prefix: "jdbc:oracle:thin:@//" is cut to
            // "jdbc:oracle:", so any Oracle driver subtype still matches.
            if (u.startsWith(format.urlPrefix.toLowerCase(Locale.ROOT).substring(0, format.urlPrefix.indexOf(':', 5) + 1))) {
                return format;
            }
        }
        throw new QueryException("Unsupported JDBC URL: " + url);
    }

    /** Quotes an identifier (table or column name) for this server. */
    public String quote(String identifier) {
        String q = String.valueOf(quote);
        // A quote character inside the name is doubled: a`b becomes `a``b`.
        return q + identifier.replace(q, q + q) + q;
    }

    /** The column types used when creating tables on this server. */
    public SqlTypeMapping getTypeMapping() {
        return SqlTypeMapping.forFormat(this);
    }
}
