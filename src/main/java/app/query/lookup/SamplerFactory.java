package app.query.lookup;

import app.query.remembered.RememberedFields;
import app.utils.connman.Connection2;

/**
 * Same shape as CollectionSampler.create, so that method can serve as a factory.
 */
@FunctionalInterface
interface SamplerFactory {
    Sampler create(Connection2 connection,
                   String database,
                   String collection,
                   RememberedFields fields);
}
