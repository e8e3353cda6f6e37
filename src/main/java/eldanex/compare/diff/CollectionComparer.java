package eldanex.compare.diff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.bson.types.Decimal128;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.DiffResult;
import t3.datacompare.model.MatchResult;

/**
 * Compares the documents of two collections as a {@link CompareRowBase} describes: documents are
 * matched on _id (or on the row's match fields), and matched documents are compared on the fields
 * the row's field mode selects, field order not counting. Numbers of different types can count as
 * equal, floating point values can be compared with a tolerance, and null can count as missing.
 */
public final class CollectionComparer {

	private final CompareRowBase row;

	public CollectionComparer(CompareRowBase row) {
		this.row = row;
	}

	public CompareRowBase getRow() {
		return row;
	}

	/** Reads both collections and sorts their documents into the result's lists. */
	public DiffResult compare(MongoCollection<Document> source, MongoCollection<Document> target) {
		final DiffResult result = new DiffResult(row);
		// Targets are indexed by key before the source is read; insertion order keeps target-only
		// ids in reading order.
		final Map<Object, List<Document>> targets = new LinkedHashMap<>();
		long targetCount = 0;
		for (Document document : read(target, row.getTarget().getFilter())) {
			// Targets sharing a key are grouped under it instead of replacing one another.
			targets.computeIfAbsent(keyOf(document), k -> new ArrayList<>(1)).add(document);
			targetCount++;
		}
		final Set<Object> matched = new HashSet<>();
		long sourceCount = 0;
		for (Document document : read(source, row.getSource().getFilter())) {
			sourceCount++;
			final Object key = keyOf(document);
			final List<Document> candidates = targets.get(key);
			if (candidates == null) {
				result.getSourceOnly().add(document.get("_id"));
				continue;
			}
			// Marks the key so none of its targets is reported as target-only. Several source
			// documents with the same key are all compared with the same candidates.
			matched.add(key);
			// Several targets for one key are reported, but the source document is still compared,
			// with the first of them.
			if (candidates.size() > 1) {
				final List<Object> ids = new ArrayList<>();
				candidates.forEach(c -> ids.add(c.get("_id")));
				result.getMultipleMatches().add(new MatchResult(key, document.get("_id"), ids,
						row.getSource().getLabel(), row.getTarget().getLabel()));
			}
			final Document counterpart = candidates.get(0);
			if (equalDocuments(document, counterpart)) {
				result.addIdentical();
			} else {
				result.getDiffering().add(new Pair<>(document.get("_id"), counterpart.get("_id")));
			}
		}
		for (Map.Entry<Object, List<Document>> entry : targets.entrySet()) {
			if (!matched.contains(entry.getKey())) {
				entry.getValue().forEach(d -> result.getTargetOnly().add(d.get("_id")));
			}
		}
		result.setCounts(sourceCount, targetCount);
		return result;
	}

	private FindIterable<Document> read(MongoCollection<Document> collection, Document filter) {
		final FindIterable<Document> found = filter == null ? collection.find() : collection.find(filter);
		// A batch size of 0 or less keeps the driver's default.
		return row.batchSize() > 0 ? found.batchSize(row.batchSize()) : found;
	}

	/** The match key of a document: its _id, or the values of the match fields in order. */
	public Object keyOf(Document document) {
		if (row.usesDefaultMatch()) {
			return keyValue(document.get("_id"));
		}
		final List<Object> key = new ArrayList<>();
		for (String path : row.matchFields().fieldNames()) {
			key.add(keyValue(valueAt(document, path)));
		}
		// The key is a list compared element by element; a missing match field adds null.
		return key;
	}

	/** Numbers in keys compare by value when the row treats numbers equally. */
	private Object keyValue(Object value) {
		if (row.treatNumbersEqually() && value instanceof Number) {
			final BigDecimal d = decimal(value);
			// Trailing zeros are stripped because BigDecimal.equals counts scale: 1, 1L and 1.0
			// all become key 1. NaN or infinite numbers give a null key.
			return d == null ? null : d.stripTrailingZeros();
		}
		return value;
	}

	/** The value at a dotted path, or null. */
	public static Object valueAt(Document document, String path) {
		Object current = document;
		for (String part : path.split("\\.")) {
			if (current instanceof Document d) {
				current = d.get(part);
			} else if (current instanceof List<?> list && part.matches("\\d+") && Integer.parseInt(part) < list.size()) {
				current = list.get(Integer.parseInt(part));
			} else {
				return null;
			}
		}
		return current;
	}

	/** Whether the two documents hold the same compared fields. */
	public boolean equalDocuments(Document source, Document target) {
		return equalFields(source, target, "");
	}

	private boolean equalFields(Map<String, Object> a, Map<String, Object> b, String prefix) {
		// Union of both key sets, so a field on one side only is seen; sorting makes field order
		// not count.
		final Set<String> names = new TreeSet<>();
		names.addAll(a.keySet());
		names.addAll(b.keySet());
		for (String name : names) {
			final String path = prefix.isEmpty() ? name : prefix + "." + name;
			// Skipping a path also skips everything below it.
			if (!row.isCompared(path)) {
				continue;
			}
			final boolean inA = present(a, name);
			final boolean inB = present(b, name);
			if (inA != inB) {
				return false;
			}
			if (inA && !equalValues(a.get(name), b.get(name), path)) {
				return false;
			}
		}
		return true;
	}

	private boolean present(Map<String, Object> map, String name) {
		// With treatNullAsMissing, an explicit null counts the same as an absent field.
		return map.containsKey(name) && !(row.treatNullAsMissing() && map.get(name) == null);
	}

	/** Whether two values at the path count as equal under the row's settings. */
	@SuppressWarnings("unchecked")
	public boolean equalValues(Object a, Object b, String path) {
		// Nested documents recurse field by field, so their field order does not count either.
		if (a instanceof Map && b instanceof Map) {
			return equalFields((Map<String, Object>) a, (Map<String, Object>) b, path);
		}
		if (a instanceof List<?> la && b instanceof List<?> lb) {
			// Lists are compared by position; order counts.
			if (la.size() != lb.size()) {
				return false;
			}
			for (int i = 0; i < la.size(); i++) {
				if (!equalValues(la.get(i), lb.get(i), path)) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof Number && b instanceof Number) {
			// Tolerance applies when either side is floating and the tolerance is not NaN: with
			// 0.001, 1.0 and 1.0005 are equal. Values are compared as doubles.
			if (row.compareFloatsWithTolerance() && (isFloating(a) || isFloating(b))
					&& !Double.isNaN(row.floatTolerance())) {
				return Math.abs(((Number) a).doubleValue() - ((Number) b).doubleValue()) <= row.floatTolerance();
			}
			if (row.treatNumbersEqually()) {
				final BigDecimal da = decimal(a);
				final BigDecimal db = decimal(b);
				// Numbers without a BigDecimal form, such as NaN or infinity, fall back to equals.
				return da == null || db == null ? a.equals(b) : da.compareTo(db) == 0;
			}
			// Otherwise the class must match too: Integer 1 and Long 1 differ.
			return a.getClass().equals(b.getClass()) && a.equals(b);
		}
		return a == null ? b == null : a.equals(b);
	}

	private static boolean isFloating(Object n) {
		return n instanceof Double || n instanceof Float || n instanceof Decimal128 || n instanceof BigDecimal;
	}

	private static BigDecimal decimal(Object n) {
		try {
			if (n instanceof Decimal128 d) {
				return d.bigDecimalValue();
			}
			if (n instanceof BigDecimal d) {
				return d;
			}
			if (n instanceof Double || n instanceof Float) {
				final double v = ((Number) n).doubleValue();
				return Double.isFinite(v) ? BigDecimal.valueOf(v) : null;
			}
			// Any other Number is taken through longValue.
			return BigDecimal.valueOf(((Number) n).longValue());
		} catch (ArithmeticException e) {
			return null;
		}
	}
}
