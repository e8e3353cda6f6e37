package t3.datacompare.model;

import java.util.UUID;

import org.bson.Document;

/**
 * One side of a comparison: a collection of a connection.
 */
public class CompareSide {

    /**
     * The connection's id; connections are looked up by it, so it must match the id of one of the
     * connections the side is shown with.
     */
    private final UUID id;
    private final String databaseName;
    private final String collectionName;
    /** The row's id for this side and the name shown for it; may be null. */
    private final String rowId;
    private final String alias;
    /** Which documents of the collection take part; null for all. */
    private Document filter;

    public CompareSide(UUID id, String databaseName, String collectionName) {
        // A side without a row id or alias; its label is then database.collection.
        this(id, databaseName, collectionName, null, null);
    }

    public CompareSide(UUID id, String databaseName, String collectionName, String rowId, String alias) {
        this.id = id;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.rowId = rowId;
        this.alias = alias;
    }

    public String getRowId() {
        return rowId;
    }

    /** The name shown for this side: its alias, or database.collection. */
    public String getLabel() {
        // A blank alias counts as none. With database "shop" and collection "orders", a null or "
        // " alias gives "shop.orders".
        return alias != null && !alias.isBlank() ? alias : databaseName + "." + collectionName;
    }

    /** The connection's id. */
    public UUID getId() {
        return id;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /** The query that picks the documents of the collection to compare; null for all. */
    public Document getFilter() {
        return filter;
    }

    public CompareSide setFilter(Document filter) {
        this.filter = filter;
        return this;
    }

    /**
     * The copy gets its own filter, rebuilt from the filter's JSON, so changing one side's filter
     * document leaves the other's as it was.
     */
    public CompareSide copy() {
        return new CompareSide(id, databaseName, collectionName, rowId, alias)
                .setFilter(filter == null ? null : Document.parse(filter.toJson()));
    }
}
