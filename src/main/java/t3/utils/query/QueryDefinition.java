/*
 * A saved find query whose filter is the `QueryModel` text. It adds projection and sort text
 * (default `"{}"`) and skip and limit (default 0). These four fields are written and read
 * alongside the base class's fields through the `writeFields` and `readFields` overrides.
 */
package t3.utils.query;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.query.QueryModel;
import t3.utils.gui.icons.IconKey;

/**
 * A saved find query: its filter (the item's text), projection, sort, skip and limit.
 */
public class QueryDefinition extends QueryModel {

	/**
	 * The stored type tag; `getTypeName` returns the same literal.
	 */
	public static final String TYPE = "query";

	private String projection = "{}";
	private String sort = "{}";
	private int skip;
	private int limit;

	/**
	 * Every new definition starts with the name "New query".
	 */
	public QueryDefinition(String filter) {
		super("New query", filter);
	}

	/** An entry of the desktop edition's bookmark file of this kind. */
	public static QueryDefinition fromSettings(Map entry, AtomicBoolean changed) {
		// Fills a fresh definition, whose filter starts as `"{}"`, from the stored entry.
		return readSettings(new QueryDefinition("{}"), entry, changed);
	}

	@Override
	public String getTypeName() {
		return "query";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.QueryBookmark;
	}

	@Override
	protected String getStoredType() {
		return TYPE;
	}

	public String getFilter() {
		return getText();
	}

	public String getProjection() {
		return projection;
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	protected void writeFields(Map<String, Object> map) {
		super.writeFields(map);
		map.put("projection", projection);
		map.put("sort", sort);
		// Skip and limit are written as ints.
		map.put("skip", skip);
		map.put("limit", limit);
	}

	@Override
	protected void readFields(Map<String, Object> map) {
		super.readFields(map);
		// A missing key gets its default, so entries written without these fields still load.
		projection = (String) map.getOrDefault("projection", "{}");
		sort = (String) map.getOrDefault("sort", "{}");
		// Read as any `Number`, so a stored long or double is also accepted and narrowed to int.
		skip = ((Number) map.getOrDefault("skip", 0)).intValue();
		limit = ((Number) map.getOrDefault("limit", 0)).intValue();
	}
}
