package app.utils;

import java.util.List;

import org.bson.BsonValue;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.AggregationOptions;

import t3.utils.query.builder.AggregateQuery;

/**
 * The shell scripts of saved queries: a find with its options, or an aggregation with its options
 * and variables, as the query's "script" shows it.
 */
public final class QueryScripts {

	private static final JsonWriterSettings SCRIPT_JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	private QueryScripts() {
	}

	/**
	 * The find as a script; each part is left out when it is empty (the query stands as {} then).
	 * The query, projection, sort and collation are the texts the user entered.
	 */
	public static String findScript(String collection, String query, String projection, String sort, int skip, int limit,
			boolean allowDiskUse, String collation) {
		// Parts follow the shell's chain order. For example, query blank, sort "{a: 1}" and limit
		// 10 give db.getCollection("c").find({}).sort({a: 1}).limit(10).
		StringBuilder script = new StringBuilder("db.getCollection(\"").append(collection).append("\").find(")
				.append(isBlank(query) ? "{}" : query.trim());
		if (!isBlank(projection)) {
			script.append(", ").append(projection.trim());
		}
		script.append(")");
		if (!isBlank(sort)) {
			script.append(".sort(").append(sort.trim()).append(")");
		}
		// Zero or negative leaves skip and limit out; in the shell limit(0) means no limit anyway.
		if (skip > 0) {
			script.append(".skip(").append(skip).append(")");
		}
		if (limit > 0) {
			script.append(".limit(").append(limit).append(")");
		}
		if (allowDiskUse) {
			script.append(".allowDiskUse()");
		}
		if (!isBlank(collation)) {
			script.append(".collation(").append(collation.trim()).append(")");
		}
		return script.toString();
	}

	/** The aggregation as a script, with its options and variables when it has any. */
	public static String aggregateScript(String collection, List pipeline, AggregationOptions options, BsonValue variables) {
		AggregateQuery query = AggregateQuery.create(null, collection);
		for (Object stage : pipeline) {
			// Any other stage is parsed from its toString() as JSON, so it must print as one JSON
			// document, or Document.parse throws.
			Document document = stage instanceof Document d ? d : Document.parse(stage.toString());
			query.getPipeline().add(document);
		}
		// Options and variables are passed on as given, null included.
		query.setOptions(options);
		query.setVariables(variables);
		return query.toScript();
	}

	private static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}
}
