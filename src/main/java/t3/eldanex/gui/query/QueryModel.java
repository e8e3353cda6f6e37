package t3.eldanex.gui.query;

import org.bson.Document;

import app.utils.SelectionHost;
import t3.eldanex.gui.saved.QueryContext;

/**
 * A saved query (as opposed to a folder): its text and the target it was saved for (its
 * "schema": connection, database and collection), which opening it starts from.
 */
public abstract class QueryModel extends QueryContext {

	private Document schema;

	protected QueryModel(String name, String text) {
		super(name, text);
	}

	/** The target the query was saved for, or null. */
	public Document getSchema() {
		return schema;
	}

	public void setSchema(Document schema) {
		this.schema = schema;
	}

	/** The access the user has to saved queries of his own. */
	public static SelectionHost level() {
		return SelectionHost.READ_WRITE;
	}

	@Override
	protected void writeFields(java.util.Map<String, Object> map) {
		map.put("schema", schema == null ? null : schema.toJson());
	}

	@Override
	protected void readFields(java.util.Map<String, Object> map) {
		Object stored = map.get("schema");
		schema = stored == null ? null : Document.parse(stored.toString());
	}
}
