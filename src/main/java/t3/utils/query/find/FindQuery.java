/*
 * Holds the parts of one find query. `iterable` turns the parts that are set into a driver
 * `FindIterable`. `hasNext` and `next` open one cursor lazily and keep it in a field until
 * `close`, or until `attach` switches to another connection. A query made by `forCollection` has
 * no connection and cannot be read until one is attached. `explain` builds the find command
 * document itself and runs it as an explain command with the chosen verbosity.
 */
package t3.utils.query.find;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;

import app.utils.connman.MongoServerConnection;
import t3.utils.query.spec.QueryArguments;
import t3.utils.query.spec.QuerySpec;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ExplainVerbosity;

/**
 * A find query on one collection: filter, sort, projection, skip, limit, index hint, batch size
 * and server time limit. On a connection it can be run, read as a cursor, and explained.
 */
public class FindQuery implements QuerySpec {

    /**
     * Not final: `attach` replaces it.
     */
    private MongoServerConnection connection;
    private final String database;
    private final String collection;
    /**
     * Never null: null filters passed to the setters are replaced by an empty document, which
     * matches every document.
     */
    private Document filter = new Document();
    private Document sort;
    private Document projection;
    private int skip;
    private int limit;
    private int batchSize;
    /**
     * Given in seconds, unlike the millisecond limits elsewhere; passed on with
     * `TimeUnit.SECONDS`.
     */
    private long maxTimeSeconds;
    /**
     * A `BsonString` index name or a `BsonDocument` key pattern; `iterable` ignores other types.
     */
    private BsonValue hint;
    /**
     * Opened by the first `hasNext` and reused until `close`.
     */
    private MongoCursor<Document> cursor;

    private FindQuery(MongoServerConnection connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    /** A query to run on the given connection. */
    public static FindQuery create(MongoServerConnection connection, String database, String collection) {
        return new FindQuery(connection, database, collection);
    }

    /** A query that names its collection only; it runs on the connection of whoever reads it. */
    public static FindQuery forCollection(String database, String collection) {
        return new FindQuery(null, database, collection);
    }

    public FindQuery withFilterAndSort(Document filter, Document sort) {
        // A null sort means the natural order.
        this.filter = filter != null ? filter : new Document();
        this.sort = sort;
        return this;
    }

    public FindQuery withFilter(Document filter) {
        this.filter = filter != null ? filter : new Document();
        return this;
    }

    public FindQuery withProjection(Document projection) {
        this.projection = projection;
        return this;
    }

    public FindQuery skip(int skip) {
        this.skip = skip;
        return this;
    }

    public FindQuery limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The index the server uses: its name, its key document, or {$natural: 1 or -1} for a collection scan. */
    public FindQuery hint(BsonValue hint) {
        this.hint = hint;
        return this;
    }

    public FindQuery batchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public FindQuery maxTime(long seconds) {
        this.maxTimeSeconds = seconds;
        return this;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public Document getFilter() {
        return filter;
    }

    public Document getSort() {
        return sort;
    }

    public Document getProjection() {
        return projection;
    }

    /** The filter as JSON text. */
    public String getQuery() {
        // The filter is never null, so this always yields text, e.g. `{}` for an empty filter.
        return filter.toJson();
    }

    public boolean hasProjection() {
        // An empty projection counts as none.
        return projection != null && !projection.isEmpty();
    }

    public boolean hasSort() {
        return sort != null && !sort.isEmpty();
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    private FindIterable<Document> iterable() {
        // Queries made by `forCollection` fail here until `attach` gives them a connection.
        if (connection == null) {
            throw new IllegalStateException("The query has no connection");
        }
        FindIterable<Document> find = connection.getDatabase(database).getCollection(collection).find(filter);
        // Only parts that are set are applied; a skip or limit of 0 or below leaves the driver's
        // default, so limit 0 reads all documents.
        if (sort != null) find.sort(sort);
        if (projection != null) find.projection(projection);
        if (skip > 0) find.skip(skip);
        if (limit > 0) find.limit(limit);
        // A name is passed as a hint string, a key document as a hint document.
        if (hint instanceof BsonString name) find.hintString(name.getValue());
        else if (hint instanceof BsonDocument keys) find.hint(keys);
        if (batchSize > 0) find.batchSize(batchSize);
        // A time of 0 sets no server limit.
        if (maxTimeSeconds > 0) find.maxTime(maxTimeSeconds, TimeUnit.SECONDS);
        return find;
    }

    public boolean hasNext() {
        // The cursor is built once, so setters called after this do not affect it until `close`.
        if (cursor == null) {
            cursor = iterable().iterator();
        }
        return cursor.hasNext();
    }

    public Document next() {
        // Opens the cursor if needed; throws once it is exhausted.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return cursor.next();
    }

    /** Closes the cursor; a later read starts the query again. */
    public void close() {
        if (cursor != null) {
            cursor.close();
            // Cleared so the next read runs the query again from the start.
            cursor = null;
        }
    }

    @Override
    public MongoServerConnection connection() {
        return connection;
    }

    @Override
    public String database() {
        return database;
    }

    @Override
    public String collection() {
        return collection;
    }

    /** Reads the query from this connection from now on. */
    @Override
    public void attach(MongoServerConnection connection) {
        // A null or unchanged connection keeps the open cursor. A new connection closes it so the
        // next read runs on the new server.
        if (connection != null && connection != this.connection) {
            close();
            this.connection = connection;
        }
    }

    @Override
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public Document nextDocument() {
        return next();
    }

    public int limit() {
        return limit;
    }

    @Override
    public QueryArguments argsOf(String method) {
        // Only "find" has arguments, namely the filter and the projection (which may be null); any
        // other method gives null.
        return "find".equals(method) ? new QueryArguments(filter, projection) : null;
    }

    public ExplainResult explain(ExplainVerbosity verbosity) {
        // The command has the shape `{explain: {find: coll, filter, sort, projection, skip, limit,
        // hint}, verbosity: name}`, holding only the parts that are set; batch size and time limit
        // are not part of it.
        Document find = new Document("find", collection).append("filter", filter);
        if (sort != null) find.append("sort", sort);
        if (projection != null) find.append("projection", projection);
        if (skip > 0) find.append("skip", skip);
        if (limit > 0) find.append("limit", limit);
        if (hint != null) find.append("hint", hint);
        Document command = new Document("explain", find).append("verbosity", verbosity.getServerName());
        // Runs on the query's own database; the server's reply is wrapped as the result.
        return new ExplainResult(connection.getDatabase(database).runCommand(command));
    }
}
