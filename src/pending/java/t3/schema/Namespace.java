package t3.schema;

import app.utils.connman.Connection2;

/**
 * The collection (or view) a schema analysis reads, on an open connection.
 *
 * @param connection the open connection
 * @param collection true for a collection, false for a view
 * @param database the database name
 * @param name the collection or view name
 */
public record Namespace(Connection2 connection, boolean collection, String database, String name) {

    public static Namespace of(Connection2 connection, boolean collection, String database, String name) {
        return new Namespace(connection, collection, database, name);
    }

    public String getFullName() {
        return database + "." + name;
    }
}
