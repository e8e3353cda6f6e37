package t3.utils.sqlexport.result;

import java.util.List;

/**
 * A document schema laid out as the columns of a table: the table's name and one row per column
 * (its name and, when asked for, its type), as tab-separated text.
 */
public class SqlExportResult {

	private final String tableName;
	private final List<String[]> rows;
	private final String text;

	public SqlExportResult(String tableName, List<String[]> rows, String text) {
		this.tableName = tableName;
		// The list is kept as given, not copied, so later changes to it show through.
		this.rows = rows;
		this.text = text;
	}

	public String getTableName() {
		return tableName;
	}

	/** The rows, the header row first when there is one. */
	public List<String[]> getRows() {
		return rows;
	}

	@Override
	public String toString() {
		// The text passed in, not rebuilt from the rows.
		return text;
	}
}
