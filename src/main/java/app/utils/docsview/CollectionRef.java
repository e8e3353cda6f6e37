package app.utils.docsview;

/**
 * Database and collection pair.
 */
public record CollectionRef(String database, String collection) {

}
