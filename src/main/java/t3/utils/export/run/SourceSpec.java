/*
 * Describes one export source. Static factories fix its kind and decide which of connection,
 * database and collection are set. Query texts are never null, because their setters turn null
 * into an empty string. `describe()` builds the label that is also used as the
 * `SourceConfiguration` description. A `DOCUMENTS` source carries an in-memory copy of its
 * documents in a transient field, which is why it reports itself as not saveable.
 */
package t3.utils.export.run;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;

import t3.utils.export.source.SourceConfiguration;

/**
 * What one export source reads: a whole server, a database, a collection (with a find query or an
 * aggregation pipeline), or documents at hand.
 */
public class SourceSpec implements SourceConfiguration {

    public enum Kind {
        SERVER, DATABASE, COLLECTION, AGGREGATION, DOCUMENTS
    }

    /**
     * Instances made with `new` outside the factories start as a `COLLECTION` source with no
     * connection, database or collection.
     */
    private Kind kind = Kind.COLLECTION;
    private UUID connectionId;
    private String database;
    private String collection;
    /** JSON texts; empty means none. */
    private String filter = "";
    private String projection = "";
    private String sort = "";
    private String pipeline = "";
    /**
     * Both default to 0 and are passed unchanged to the collection reader of an import.
     */
    private int skip;
    private int limit;
    /** The documents of a DOCUMENTS source; not kept when a task is saved. */
    private transient List<Document> documents;

    /**
     * The base of the other connection-based factories, each of which then overwrites the kind.
     */
    public static SourceSpec collection(UUID connectionId, String database, String collection) {
        SourceSpec spec = new SourceSpec();
        spec.kind = Kind.COLLECTION;
        spec.connectionId = connectionId;
        spec.database = database;
        spec.collection = collection;
        return spec;
    }

    public static SourceSpec database(UUID connectionId, String database) {
        // A `DATABASE` source has a null collection, which `MongodumpExport` relies on to allow
        // dumping users and roles.
        SourceSpec spec = collection(connectionId, database, null);
        spec.kind = Kind.DATABASE;
        return spec;
    }

    public static SourceSpec server(UUID connectionId) {
        // Both database and collection are null; `describe()` does not use them for this kind.
        SourceSpec spec = collection(connectionId, null, null);
        spec.kind = Kind.SERVER;
        return spec;
    }

    public static SourceSpec aggregation(UUID connectionId, String database, String collection, String pipeline) {
        SourceSpec spec = collection(connectionId, database, collection);
        spec.kind = Kind.AGGREGATION;
        // The pipeline has no setter, so it can only be set here and is kept exactly as given.
        spec.pipeline = pipeline;
        return spec;
    }

    /**
     * Has no connection, and its name is held in the collection field.
     */
    public static SourceSpec documents(String name, List<Document> documents) {
        SourceSpec spec = new SourceSpec();
        spec.kind = Kind.DOCUMENTS;
        spec.collection = name;
        // Copies the list, so later changes to the caller's list do not reach this source; a null
        // list throws here.
        spec.documents = new ArrayList<>(documents);
        return spec;
    }

    public Kind getKind() {
        return kind;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public String getFilter() {
        return filter;
    }

    public SourceSpec setFilter(String filter) {
        // Null becomes "", which keeps the invariant that callers test blankness instead of
        // nullness.
        this.filter = filter == null ? "" : filter;
        return this;
    }

    public String getProjection() {
        return projection;
    }

    public SourceSpec setProjection(String projection) {
        this.projection = projection == null ? "" : projection;
        return this;
    }

    public String getSort() {
        return sort;
    }

    public SourceSpec setSort(String sort) {
        this.sort = sort == null ? "" : sort;
        return this;
    }

    public String getPipeline() {
        return pipeline;
    }

    public int getSkip() {
        return skip;
    }

    public SourceSpec setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public SourceSpec setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    /** Whether the source can be kept in a saved task (documents at hand cannot). */
    public boolean isSaveable() {
        // Documents held in memory are transient and would be lost when a task is saved, so only
        // this kind is excluded.
        return kind != Kind.DOCUMENTS;
    }

    /** e.g. "shop.orders", "shop", "(all databases)". */
    public String describe() {
        // `COLLECTION` and `AGGREGATION` both give "database.collection", such as "shop.orders". A
        // `DOCUMENTS` source without a name gives "documents", and a `DATABASE` source with a null
        // database gives null.
        return switch (kind) {
            case SERVER -> "(all databases)";
            case DATABASE -> database;
            case DOCUMENTS -> collection == null ? "documents" : collection;
            default -> database + "." + collection;
        };
    }

    @Override
    public String getDescription() {
        return describe();
    }
}
