/*
 * Collects aggregation stages as single-key documents, plus optional driver options, `let`
 * variables and a result limit. `toScript` and `open` both take their stages from `stages()`,
 * which appends the limit as a `$limit` stage to a copy, leaving the stored pipeline unchanged.
 * `toScript` renders shell text in relaxed JSON. `open` builds the driver's aggregate iterable
 * with disk use allowed unless the options say otherwise.
 */
package t3.utils.query.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.AggregationOptions;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

/**
 * An aggregation on one collection, built stage by stage, with its options and variables.
 */
public final class AggregateQuery extends SearchQuery {

	/**
	 * Relaxed mode writes plain numbers, e.g. `{"$limit": 5}`, rather than type wrappers.
	 */
	private static final JsonWriterSettings SCRIPT_JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	private final List<Document> pipeline = new ArrayList<>();
	private AggregationOptions options;
	private BsonValue variables;
	private int limit;

	private AggregateQuery(String database, String collection) {
		super(database, collection);
	}

	public static AggregateQuery create(String database, String collection) {
		return new AggregateQuery(database, collection);
	}

	/** Adds a stage such as ("$sample", {size: 100}). */
	public AggregateQuery addStage(String operator, Object argument) {
		// Stages run in the order they are added.
		pipeline.add(new Document(operator, argument));
		return this;
	}

	public List<Document> getPipeline() {
		// Returns the live list, so changes to it change the query.
		return pipeline;
	}

	public AggregationOptions getOptions() {
		return options;
	}

	public void setOptions(AggregationOptions options) {
		this.options = options;
	}

	/** The variables of the pipeline ($$name), a document; null for none. */
	public BsonValue getVariables() {
		return variables;
	}

	public void setVariables(BsonValue variables) {
		this.variables = variables;
	}

	/** Reads at most this many results: a $limit stage after the pipeline; 0 for all. */
	public AggregateQuery limit(int limit) {
		this.limit = limit;
		return this;
	}

	private List<Document> stages() {
		// A limit of 0 or below adds no stage.
		if (limit <= 0) {
			return pipeline;
		}
		// Works on a copy so repeated calls never stack `$limit` stages: `[$match]` with limit 5
		// becomes `[$match, {$limit: 5}]`.
		List<Document> stages = new ArrayList<>(pipeline);
		stages.add(new Document("$limit", limit));
		return stages;
	}

	@Override
	public String toScript() {
		// Produces e.g. `db.getCollection("orders").aggregate([{"$match": {...}}, {"$limit": 5}],
		// {"allowDiskUse": true})`.
		StringBuilder script = new StringBuilder("db.getCollection(\"").append(collection).append("\").aggregate([");
		List<Document> stages = stages();
		for (int i = 0; i < stages.size(); i++) {
			script.append(i == 0 ? "" : ", ").append(stages.get(i).toJson(SCRIPT_JSON));
		}
		script.append("]");
		Document opts = new Document();
		// Only an explicit true is written; false and null are left out of the script.
		if (options != null && Boolean.TRUE.equals(options.getAllowDiskUse())) {
			opts.append("allowDiskUse", true);
		}
		if (options != null && options.getMaxTime(TimeUnit.MILLISECONDS) > 0) {
			opts.append("maxTimeMS", options.getMaxTime(TimeUnit.MILLISECONDS));
		}
		// `let` is written only as a non-empty document. `open` passes any document, even an empty
		// one.
		if (variables instanceof BsonDocument let && !let.isEmpty()) {
			opts.append("let", let);
		}
		// The options argument is appended only when at least one option was set.
		if (!opts.isEmpty()) {
			script.append(", ").append(opts.toJson(SCRIPT_JSON));
		}
		return script.append(")").toString();
	}

	@Override
	public MongoCursor<Document> open(MongoDatabase db, int batchSize, boolean noCursorTimeout) {
		// Disk use is allowed by default; an explicit value in the options overrides it.
		AggregateIterable<Document> aggregate = db.getCollection(collection).aggregate(stages()).allowDiskUse(true);
		if (options != null) {
			if (options.getAllowDiskUse() != null) {
				aggregate.allowDiskUse(options.getAllowDiskUse());
			}
			if (options.getMaxTime(TimeUnit.MILLISECONDS) > 0) {
				aggregate.maxTime(options.getMaxTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
			}
			if (options.getCollation() != null) {
				aggregate.collation(options.getCollation());
			}
		}
		// Variables that are not a document are ignored.
		if (variables instanceof BsonDocument let) {
			aggregate.let(let);
		}
		// A batch size of 0 or below leaves the driver's default.
		if (batchSize > 0) {
			aggregate.batchSize(batchSize);
		}
		return aggregate.iterator();
	}
}
