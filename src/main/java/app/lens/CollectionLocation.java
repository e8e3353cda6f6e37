package app.lens;

public record CollectionLocation(
		String connectionId,    // connection ID
		String database,        // database name
		String collection) {    // collection name
}
