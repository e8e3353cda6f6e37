package app.lens;

import org.bson.Document;

/**
 * A copy of one collection to another on the same connection; query and projection may be null.
 */
public record CopyTask(String getName, String description, String projectId, String connectionId,
		String sourceDatabase, String sourceCollection, String targetDatabase, String targetCollection, String query,
		String projection) implements Task {

	@Override
	public String getType() {
		return "copy";
	}

	/** Whether the projection leaves out _id ({_id: 0} or {_id: false}), so the copies get new _ids. */
	public boolean excludesId() {
		// A null projection keeps _id; a projection that is not valid JSON makes parse throw.
		Object id = projection == null ? null : Document.parse(projection).get("_id");
		// Any number equal to zero excludes _id, so 0, 0L and 0.0 all count; true or 1 keep it.
		return id instanceof Boolean shown ? !shown : id instanceof Number number && number.doubleValue() == 0;
	}
}
