/*
 * Builds a Sampler for one collection on a connection, merging its findings into the given
 * RememberedFields.
 */
package app.query.lookup;

import app.query.remembered.RememberedFields;
import app.utils.connman.MongoServerConnection;

@FunctionalInterface
interface SamplerFactory {
    Sampler create(MongoServerConnection connection,
                   String database,
                   String collection,
                   RememberedFields fields);
}
