package t3.utils.shell;

import org.bson.Document;

/**
 * A find query that the shell handed back instead of running it: filter, projection, sort, skip
 * and limit, plus the collation and hint when the query set them.
 */
public class FindRedirect extends QueryRedirect {

	private final Document query;
	private final Document fields;
	private final Document sort;
	private final int skip;
	private final int limit;
	private Document collation;
	private Object hint;

	FindRedirect(String database, String collection, Document query, Document fields, Document sort, int skip, int limit) {
		super(database, collection);
		this.query = query;
		this.fields = fields;
		this.sort = sort;
		this.skip = skip;
		this.limit = limit;
	}

	/** Takes the optional parts of the query from the data the shell sent. */
	void applyData(Document data) {
		Object value = data.get("collation");
		// A collation that is missing or not a document is stored as null, so getCollation returns
		// either a Document or null.
		collation = value instanceof Document ? (Document) value : null;
		// The hint is kept as sent, whatever its type, and is null when the data has none.
		hint = data.get("hint");
	}

	public Document getQuery() {
		return query;
	}

	public Document getFields() {
		return fields;
	}

	public Document getSort() {
		return sort;
	}

	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	public Document getCollation() {
		return collation;
	}

	public Object getHint() {
		return hint;
	}

	@Override
	public String toString() {
		// Collation and hint are left out of this text.
		return "FindRedirect{database='" + getDatabase() + "', collection='" + getCollection() + "', query=" + query + ", fields="
				+ fields + ", sort=" + sort + ", skip=" + skip + ", limit=" + limit + "}";
	}
}
