package t3.utils.query.builder;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

/**
 * An aggregation on one collection, built stage by stage.
 */
public final class AggregateQuery extends SearchQuery {

	private final List<Document> pipeline = new ArrayList<>();

	private AggregateQuery(String database, String collection) {
		super(database, collection);
	}

	public static AggregateQuery create(String database, String collection) {
		return new AggregateQuery(database, collection);
	}

	/** Adds a stage such as ("$sample", {size: 100}). */
	public AggregateQuery addStage(String operator, Document argument) {
		pipeline.add(new Document(operator, argument));
		return this;
	}

	public List<Document> getPipeline() {
		return pipeline;
	}

	@Override
	public MongoCursor<Document> open(MongoDatabase db, int batchSize, boolean noCursorTimeout) {
		AggregateIterable<Document> aggregate = db.getCollection(collection).aggregate(pipeline).allowDiskUse(true);
		if (batchSize > 0) {
			aggregate.batchSize(batchSize);
		}
		return aggregate.iterator();
	}
}
