package t3.lens;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import app.utils.connman.MongoServerConnection;

/**
 * A find query to save as a view on the remote server: where it runs, its parts as the user wrote
 * them (query, projection and sort as text), skip and limit, whether a collation is set, and
 * whether query and projection are stage bodies of an aggregation rather than find arguments.
 */
public record LensRequest(MongoServerConnection connection, String database, String collection, String query,
		String projection, String sort, int skip, int limit, boolean hasCollation, boolean isStageMode) {

	/** The id of the connection the query runs on, or null without one. */
	public UUID connectionId() {
		return connection == null ? null : connection.getId();
	}

	/**
	 * Whether the options (as JSON, e.g. {"limit": 5, "collation": {"locale": "fr"}}) set a
	 * collation; blank options set none.
	 */
	public static boolean optionsHaveCollation(String optionsJson) {
		// Null or blank options are not parsed.
		if (StringUtils.isBlank(optionsJson)) {
			return false;
		}
		// Document.parse throws on text that is not valid JSON.
		Object collation = Document.parse(optionsJson).get("collation");
		// {"collation": {}} and {"collation": null} give false; a non-empty document or any other
		// non-null value gives true.
		return collation instanceof Document document ? !document.isEmpty() : collation != null;
	}
}
