/*
 * Lets a for-each loop walk a connection string query's parameters, and each iteration starts a
 * fresh iterator at position zero.
 */
package app.utils.connman.mongodb;

import java.util.Iterator;

class QueryIterable implements Iterable {
    final ConnectionStringQuery connectionString;

    QueryIterable(ConnectionStringQuery connectionString) {
        this.connectionString = connectionString;
    }

    @Override
    public Iterator iterator() {
        return new QueryParamIterator(this);
    }
}
