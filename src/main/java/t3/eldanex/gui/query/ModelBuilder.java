package t3.eldanex.gui.query;

import org.bson.Document;

/**
 * Builds the target ("schema") a saved query opens on: none in particular for the user's own
 * queries, the shared folder's connection for shared ones.
 */
public final class ModelBuilder {

	private final Document schema = new Document();

	private ModelBuilder() {
	}

	/** The target of a query of the user's own: no connection in particular. */
	public static Document defaultSchema() {
		return new Document();
	}

	/** A target on the connection (its id, or the object that names it). */
	public static ModelBuilder forConnection(Object connection) {
		ModelBuilder builder = new ModelBuilder();
		if (connection != null) {
			builder.schema.append("connection", connection.toString());
		}
		return builder;
	}

	public Document build() {
		return schema;
	}
}
