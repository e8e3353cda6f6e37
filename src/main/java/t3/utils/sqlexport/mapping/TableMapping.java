package t3.utils.sqlexport.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t3.utils.sqlexport.model.MongoType;

/**
 * The table a collection's documents map to: its name and one column per field path, each with the
 * types its values were seen with, in the order the fields were first met.
 */
public class TableMapping {

	/** One field path of the documents and the types of its values. */
	public static final class Column {
		private final List<String> names;
		private final Set<MongoType> types = new LinkedHashSet<>();

		Column(List<String> names) {
			this.names = List.copyOf(names);
		}

		/** The names from the document root down to the field. */
		public List<String> getNames() {
			return names;
		}

		/** The dotted path, e.g. "address.city". */
		public String getPath() {
			return String.join(".", names);
		}

		public Set<MongoType> getTypes() {
			return Collections.unmodifiableSet(types);
		}
	}

	private final String tableName;
	private final Map<String, Column> columns = new LinkedHashMap<>();

	public TableMapping(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public List<Column> getColumns() {
		return new ArrayList<>(columns.values());
	}

	/** Adds a type to the column of the path, creating the column when absent. */
	public void addType(List<String> names, MongoType type, boolean keepAllTypes) {
		Column column = columns.computeIfAbsent(String.join("\u0000", names), key -> new Column(names));
		if (keepAllTypes || column.types.isEmpty()) {
			column.types.add(type);
		}
	}
}
