package t3.utils.query.builder;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import app.utils.DocumentUtils;
import app.utils.InvalidCollationStrengthException;
import t3.utils.conversion.ConversionException;

/**
 * A find on one collection, with an optional filter, projection, sort, skip, limit and server time
 * limit.
 */
public final class FindQuery extends SearchQuery {

	private static final JsonWriterSettings SCRIPT_JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	private Document filter = new Document();
	private Document projection;
	private Document sort;
	private int skip;
	private int limit;
	private long maxTimeMS;
	private Document collation;
	private boolean allowDiskUse;
	private boolean showRaw;

	private FindQuery(String database, String collection) {
		super(database, collection);
	}

	public static FindQuery create(String database, String collection) {
		return new FindQuery(database, collection);
	}

	/** The filter as JSON; blank text selects all documents. */
	public FindQuery filter(String json) throws ConversionException {
		filter = StringUtils.isBlank(json) ? new Document() : parse(json);
		return this;
	}

	/** The projection as JSON; blank text returns whole documents. */
	public FindQuery projection(String json) throws ConversionException {
		projection = StringUtils.isBlank(json) ? null : parse(json);
		return this;
	}

	/** The sort as JSON, e.g. "{ _id: -1 }"; blank text keeps the natural order. */
	public FindQuery sort(String json) throws ConversionException {
		sort = StringUtils.isBlank(json) ? null : parse(json);
		return this;
	}

	public FindQuery sort(Document sort) {
		this.sort = sort;
		return this;
	}

	public FindQuery skip(int skip) {
		this.skip = skip;
		return this;
	}

	public FindQuery limit(int limit) {
		this.limit = limit;
		return this;
	}

	/** The collation the query compares strings with; null for the collection's. */
	public FindQuery collation(Document collation) {
		this.collation = collation;
		return this;
	}

	/** Whether the server may write temporary files for a sort too large for its memory. */
	public FindQuery allowDiskUse(boolean allowDiskUse) {
		this.allowDiskUse = allowDiskUse;
		return this;
	}

	/** Whether the results are to be shown as plain JSON. */
	public FindQuery showRaw(boolean showRaw) {
		this.showRaw = showRaw;
		return this;
	}

	/** The time the server may spend on the query, in milliseconds; 0 for no limit. */
	public FindQuery maxTime(long maxTimeMS) {
		this.maxTimeMS = maxTimeMS;
		return this;
	}

	public Document getFilter() {
		return filter;
	}

	public Document getProjection() {
		return projection;
	}

	public Document getSort() {
		return sort;
	}

	public int getLimit() {
		return limit;
	}

	public int getSkip() {
		return skip;
	}

	public Document getCollation() {
		return collation;
	}

	public boolean isShowRaw() {
		return showRaw;
	}

	private static Document parse(String json) throws ConversionException {
		try {
			return Document.parse(json);
		} catch (JsonParseException e) {
			throw new ConversionException(e.getMessage(), -1);
		}
	}

	@Override
	public String toScript() {
		StringBuilder script = new StringBuilder("db.getCollection(\"").append(collection).append("\").find(")
				.append(filter.toJson(SCRIPT_JSON));
		if (projection != null) {
			script.append(", ").append(projection.toJson(SCRIPT_JSON));
		}
		script.append(")");
		if (sort != null) {
			script.append(".sort(").append(sort.toJson(SCRIPT_JSON)).append(")");
		}
		if (skip > 0) {
			script.append(".skip(").append(skip).append(")");
		}
		if (limit > 0) {
			script.append(".limit(").append(limit).append(")");
		}
		if (maxTimeMS > 0) {
			script.append(".maxTimeMS(").append(maxTimeMS).append(")");
		}
		if (allowDiskUse) {
			script.append(".allowDiskUse()");
		}
		if (collation != null) {
			script.append(".collation(").append(collation.toJson(SCRIPT_JSON)).append(")");
		}
		return script.toString();
	}

	@Override
	public MongoCursor<Document> open(MongoDatabase db, int batchSize, boolean noCursorTimeout) {
		FindIterable<Document> find = db.getCollection(collection).find(filter).noCursorTimeout(noCursorTimeout);
		if (projection != null) {
			find.projection(projection);
		}
		if (sort != null) {
			find.sort(sort);
		}
		if (skip > 0) {
			find.skip(skip);
		}
		if (limit > 0) {
			find.limit(limit);
		}
		if (maxTimeMS > 0) {
			find.maxTime(maxTimeMS, TimeUnit.MILLISECONDS);
		}
		if (allowDiskUse) {
			find.allowDiskUse(true);
		}
		if (collation != null) {
			try {
				find.collation(DocumentUtils.toCollation(collation));
			} catch (InvalidCollationStrengthException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		if (batchSize > 0) {
			find.batchSize(batchSize);
		}
		return find.iterator();
	}
}
