package app.masking;

import app.utils.connman.MongoServerConnection;

/**
 * Identifies the query a page of results comes from: the connection, the namespace and whether
 * the documents are read straight from a collection or derived (aggregation, view, projection).
 * Database and collection may be null when unknown.
 */
public record QueryRequest(MongoServerConnection connection, String database, String collection, ViewKind viewKind) {

   /** A derived result, whose documents need not match the collection's shape. */
   public static QueryRequest create(MongoServerConnection connection, String database, String collection) {
      // Marked DERIVED, since its documents need not share the collection's fields.
      return new QueryRequest(connection, database, collection, ViewKind.DERIVED);
   }

   /** A plain find on a collection, whose documents keep the collection's fields. */
   public static QueryRequest createSimple(MongoServerConnection connection, String database, String collection) {
      // Only for a plain find; any other result goes through create.
      return new QueryRequest(connection, database, collection, ViewKind.COLLECTION_FIND);
   }

   /**
    * Getter beside the record accessor, returning the same connection.
    */
   public MongoServerConnection getConnection() {
      return connection;
   }
}
