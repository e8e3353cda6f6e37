package t3.utils.export;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

/**
 * The column types a document field can map to, each with the share of values that have it.
 */
public final class SqlColumnMapping {

	private SqlColumnMapping() {
	}

	/**
	 * A field holds one value of one type, so its type has all the weight; a field without a type
	 * has none.
	 */
	public static List<Entry<FieldType, Double>> getWeightedTypes(DocumentNode node) {
		FieldType type = node.getType();
		// For example, a field of one type gives a single entry with weight 1.0.
		return type == null ? List.of() : List.of(Map.entry(type, 1.0));
	}
}
