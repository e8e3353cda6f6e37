package t3.schema;

import java.util.Objects;
import java.util.Optional;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.model2.QueryOptions;

/**
 * The collection (or view) a schema analysis reads, on an open connection, with the query and scan
 * options of the tab it was opened from (if any). An empty namespace (no connection, no names)
 * stands for a schema tab that has nothing chosen yet.
 */
public final class Namespace {

    private final MongoServerConnection connection;
    /**
     * True for a collection, false for a view.
     */
    private final boolean collection;
    private final String database;
    private final String name;
    /**
     * Query and options can change after creation and take no part in equals or hashCode, so
     * setting them does not move a namespace in a hash map.
     */
    private String query;
    private QueryOptions queryOptions;

    /**
     * @param connection the open connection
     * @param collection true for a collection, false for a view
     * @param database the database name
     * @param name the collection or view name
     */
    public Namespace(MongoServerConnection connection, boolean collection, String database, String name) {
        this.connection = connection;
        this.collection = collection;
        this.database = database;
        this.name = name;
    }

    /** The empty namespace. */
    public Namespace() {
        // Collection true, everything else null; its full name is "null.null".
        this(null, true, null, null);
    }

    public static Namespace of(MongoServerConnection connection, boolean collection, String database, String name) {
        return new Namespace(connection, collection, database, name);
    }

    /** A collection. The callers' flag (always true) does not change the namespace. */
    public static Namespace forCollection(MongoServerConnection connection, boolean live, String database, String name) {
        // The live flag is ignored.
        return new Namespace(connection, true, database, name);
    }

    /** A view. The callers' flag (always true) does not change the namespace. */
    public static Namespace forView(MongoServerConnection connection, boolean live, String database, String name) {
        // The live flag is ignored.
        return new Namespace(connection, false, database, name);
    }

    public MongoServerConnection connection() {
        return connection;
    }

    public Optional<MongoServerConnection> getConnection() {
        // Empty for the empty namespace.
        return Optional.ofNullable(connection);
    }

    /** True for a collection, false for a view. */
    public boolean collection() {
        return collection;
    }

    public boolean isView() {
        return !collection;
    }

    public String database() {
        return database;
    }

    public String getDatabaseName() {
        return database;
    }

    public String name() {
        return name;
    }

    public String getCollectionName() {
        return name;
    }

    public String getFullName() {
        // E.g. database "shop" and name "orders" give "shop.orders".
        return database + "." + name;
    }

    /** The filter (JSON) of the tab the namespace came from, or null. */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /** The scan options of the tab the namespace came from, or null. */
    public QueryOptions getQueryOptions() {
        return queryOptions;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }

    @Override
    public boolean equals(Object o) {
        // Connections are compared by identity, so two connection objects to the same server give
        // different namespaces.
        return o instanceof Namespace other && other.connection == connection && other.collection == collection
                && Objects.equals(other.database, database) && Objects.equals(other.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connection, collection, database, name);
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
