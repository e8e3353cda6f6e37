package t3.eldanex.gui.sql;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.query.QueryModel;
import t3.utils.gui.icons.IconKey;

/**
 * A saved SQL query of the SQL tab.
 */
public class SqlBookmark extends QueryModel {

	/**
	 * The key BookmarkStore stores and reads this kind under. With another value, SQL queries
	 * already saved are skipped as an unknown kind.
	 */
	public static final String TYPE = "sql";

	public SqlBookmark(String name, String sql) {
		super(name, sql);
	}

	/** An entry of the desktop edition's bookmark file of this kind. */
	public static SqlBookmark fromSettings(Map entry, AtomicBoolean changed) {
		// The name starts null; readSettings sets it from the entry.
		return readSettings(new SqlBookmark(null, ""), entry, changed);
	}

	@Override
	public String getTypeName() {
		return "SQL query";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.SQL;
	}

	@Override
	protected String getStoredType() {
		return TYPE;
	}
}
