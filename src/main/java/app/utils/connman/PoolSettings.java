package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import t3.utils.sqlexport.result.SqlExportResult;

/**
 * The connection pool size of a connection; 0 leaves the driver's default. Also lays out a document
 * schema as a table ({@link #formatTable}).
 */
public class PoolSettings {

	private int poolSize;

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getMaxPoolSize() {
		return poolSize;
	}

	/**
	 * Sets the same field as setPoolSize; a null maximum is stored as 0, the driver's default.
	 */
	public void setMaxPoolSize(Integer maxPoolSize) {
		this.poolSize = maxPoolSize == null ? 0 : maxPoolSize;
	}

	/**
	 * The fields of a schema tree as the rows of a table, in tree order: nested fields as dotted paths
	 * when flattened, else indented under their parent; array items are not rows of their own.
	 */
	public static SqlExportResult formatTable(String tableName, MessageNode schema, boolean withTypes, boolean flatten,
			boolean includeHeader) {
		List<String[]> rows = new ArrayList<>();
		if (includeHeader) {
			rows.add(withTypes ? new String[] { "Field", "Type" } : new String[] { "Field" });
		}
		addRows(rows, schema, "", 0, withTypes, flatten);
		StringBuilder text = new StringBuilder();
		for (String[] row : rows) {
			// Cells are tab-separated, one line per row, and the last row also ends with a
			// newline.
			text.append(String.join("\t", row)).append('\n');
		}
		return new SqlExportResult(tableName, rows, text.toString());
	}

	private static void addRows(List<String[]> rows, MessageNode parent, String prefix, int depth, boolean withTypes,
			boolean flatten) {
		for (DocumentNode field : parent.getChildren()) {
			boolean item = field.isArrayItem();
			// Flattened, field "city" under "address" is named "address.city"; an array item takes
			// its parent's prefix. Otherwise the name is indented two spaces per level.
			String name = flatten ? (item ? prefix : prefix + field.getName()) : "  ".repeat(depth) + field.getName();
			if (!item) {
				String type = field.getType() == null ? "" : field.getType().toString();
				rows.add(withTypes ? new String[] { name, type } : new String[] { name });
			}
			if (field instanceof MessageNode container) {
				// Array items add neither a path segment nor a level, so a field inside array
				// "tags" becomes "tags.name" and sits one level below "tags".
				addRows(rows, container, flatten ? (item ? prefix : name + ".") : "", item ? depth : depth + 1, withTypes,
						flatten);
			}
		}
	}
}
