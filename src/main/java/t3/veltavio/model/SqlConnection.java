package t3.veltavio.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.ConnectionDescriptor;
import app.veltavio.SqlFormat;

/**
 * A saved connection to a SQL server: the kind of server, where it is and which database to use;
 * user and password are those of the connection entry.
 */
public class SqlConnection extends ConnectionDescriptor {

    private SqlFormat sqlFormat = SqlFormat.MYSQL;
    private String host = "localhost";
    private int port;
    private String database = "";
    private String jdbcUrl;

    public SqlFormat getSqlFormat() {
        return sqlFormat;
    }

    public void setSqlFormat(SqlFormat sqlFormat) {
        this.sqlFormat = sqlFormat;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        // A port of 0 or below means the format's default port. The stored value stays 0, so
        // changing the format later changes the port returned.
        return port > 0 ? port : sqlFormat.getDefaultPort();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /** An explicit JDBC URL; when set it wins over host, port and database (and decides the format). */
    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
        if (StringUtils.isNotBlank(jdbcUrl)) {
            // A URL switches the format to the one the URL names. A blank URL keeps the current
            // format.
            this.sqlFormat = SqlFormat.fromUrl(jdbcUrl);
        }
    }

    public String getJdbcUrl() {
        // A blank URL falls back to one built from host, the effective port (default port when
        // unset) and database.
        return StringUtils.isNotBlank(jdbcUrl) ? jdbcUrl : sqlFormat.buildUrl(host, getPort(), database);
    }

    /** Opens a JDBC connection with the entry's user and password. */
    public Connection open() throws SQLException {
        Properties properties = new Properties();
        // Each property is set only when present, so the driver never receives an empty user or
        // password.
        if (StringUtils.isNotEmpty(getUserName())) {
            properties.setProperty("user", getUserName());
        }
        if (hasUserPassword()) {
            properties.setProperty("password", getUserPassword().getPlainText());
        }
        return DriverManager.getConnection(getJdbcUrl(), properties);
    }
}
