package t3.utils.query.builder;

import org.bson.Document;
import org.bson.json.JsonParseException;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import t3.utils.conversion.ConversionException;

/**
 * A find on one collection, with an optional filter, sort and limit.
 */
public final class FindQuery extends SearchQuery {

	private Document filter = new Document();
	private Document sort;
	private int limit;

	private FindQuery(String database, String collection) {
		super(database, collection);
	}

	public static FindQuery create(String database, String collection) {
		return new FindQuery(database, collection);
	}

	/** The filter as JSON. */
	public FindQuery filter(String json) throws ConversionException {
		filter = parse(json);
		return this;
	}

	/** The sort as JSON, e.g. "{ _id: -1 }". */
	public FindQuery sort(String json) throws ConversionException {
		sort = parse(json);
		return this;
	}

	public FindQuery limit(int limit) {
		this.limit = limit;
		return this;
	}

	private static Document parse(String json) throws ConversionException {
		try {
			return Document.parse(json);
		} catch (JsonParseException e) {
			throw new ConversionException(e.getMessage(), -1);
		}
	}

	@Override
	public MongoCursor<Document> open(MongoDatabase db, int batchSize, boolean noCursorTimeout) {
		FindIterable<Document> find = db.getCollection(collection).find(filter).noCursorTimeout(noCursorTimeout);
		if (sort != null) {
			find.sort(sort);
		}
		if (limit > 0) {
			find.limit(limit);
		}
		if (batchSize > 0) {
			find.batchSize(batchSize);
		}
		return find.iterator();
	}
}
