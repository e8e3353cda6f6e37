/*
 * Turns a schema analysis result into nested LinkedHashMaps and lists whose keys keep insertion
 * order. summarize writes the collection metadata, then walks the root object's fields through
 * summarizeFields, describeField and addTypeDetails, which recurse into object fields and
 * array-element objects one depth level deeper each time. A single IntPair travels through the
 * whole walk, counting each described field and each field with more than one type, and those two
 * counts become the stats entry. Fields under the presence floor and levels past MAX_DEPTH are
 * left out, and fractions are printed as percentages with one decimal.
 */
package t3.mcp.mongo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.schema.model.ObjectType;
import t3.schema.model.ArrayType;
import t3.schema.model.FieldTypeCount;
import t3.schema.model.Field;
import t3.schema.model.NumericGroup;
import t3.schema.model.SchemaAnalysisResult;
import t3.utils.document.FieldType;

/**
 * Converts a schema analysis result into a compact map representation.
 * <ul>
 *   <li>Lists the numeric types seen within a numeric group</li>
 *   <li>Includes array element type names</li>
 *   <li>Leaves out fields below the minimum presence</li>
 *   <li>Rounds fractions for readability</li>
 * </ul>
 */
public class SchemaSummarizer {

	/**
	 * Depths 0 through 10 are summarized, so at most eleven nested levels; at depth 11
	 * isTooDeepOrEmpty yields an empty list and the parent leaves out its "fields" key.
	 */
	private static final int MAX_DEPTH = 10;
	/**
	 * Compared against Field.presence() as a fraction; fields below it are skipped before
	 * describeField runs, so they are not counted in totalFields either.
	 */
	private static final double MIN_PRESENCE = 0.001; // 0.1%

	/**
	 * A fraction times 1000, rounded, then divided by 10 gives a percent with one decimal: 0.12345
	 * → 123.45 → 123 → "12.3%".
	 */
	private static final double DECIMAL_FACTOR = 10.0;
	private static final int PERMILLE_FACTOR = 1000;

	/**
	 * Map.ofEntries builds an immutable map and throws at class load on a duplicate key. Several
	 * constants share a name, such as DATE and ISODATE both giving "date", so two distinct types
	 * can print the same text; constants not listed fall back to the lowercased toString in
	 * typeName.
	 */
	private static final Map<FieldType, String> TYPE_NAMES = Map.ofEntries(
		Map.entry(FieldType.OBJECT, "object"),
		Map.entry(FieldType.ARRAY, "array"),
		Map.entry(FieldType.STRING, "string"),
		Map.entry(FieldType.NUMBER, "double"),
		Map.entry(FieldType.NUMBER_INT, "int32"),
		Map.entry(FieldType.NUMBER_LONG, "int64"),
		Map.entry(FieldType.NUMBER_DECIMAL, "decimal128"),
		Map.entry(FieldType.BOOLEAN, "bool"),
		Map.entry(FieldType.DATE, "date"),
		Map.entry(FieldType.ISODATE, "date"),
		Map.entry(FieldType.TIMESTAMP, "timestamp"),
		Map.entry(FieldType.OBJECT_ID, "objectId"),
		Map.entry(FieldType.BINARY, "binary"),
		Map.entry(FieldType.HEXADECIMAL, "binary"),
		Map.entry(FieldType.REGEX, "regex"),
		Map.entry(FieldType.CODE, "code"),
		Map.entry(FieldType.CODE_WITH_SCOPE, "code"),
		Map.entry(FieldType.CODEWSCOPE, "code"),
		Map.entry(FieldType.NULL, "null"),
		Map.entry(FieldType.UNDEFINED, "undefined"),
		Map.entry(FieldType.DBREF, "dbref"),
		Map.entry(FieldType.MIN_KEY, "minKey"),
		Map.entry(FieldType.MIN_KEY_BRACE, "minKey"),
		Map.entry(FieldType.MAX_KEY, "maxKey"),
		Map.entry(FieldType.MAX_KEY_BRACE, "maxKey"),
		Map.entry(FieldType.MULTIPLE, "mixed"),
		Map.entry(FieldType.MIXED, "mixed"),
		Map.entry(FieldType.UUID, "uuid"),
		Map.entry(FieldType.LUUID, "uuid"),
		Map.entry(FieldType.CSUUID, "uuid"),
		Map.entry(FieldType.JUUID, "uuid"),
		Map.entry(FieldType.PYUUID, "uuid"),
		Map.entry(FieldType.SYMBOL, "symbol"),
		Map.entry(FieldType.NAN, "double"),
		Map.entry(FieldType.INFINITY, "double"),
		Map.entry(FieldType.PLUS_INFINITY, "double"),
		Map.entry(FieldType.MINUS_INFINITY, "double"),
		Map.entry(FieldType.FUNCTION, "code"),
		Map.entry(FieldType.TRUE, "bool"),
		Map.entry(FieldType.FALSE, "bool"),
		Map.entry(FieldType.UNKNOWN, "unknown")
	);

	/**
	 * Produces a compact schema summary from a {@link SchemaAnalysisResult}.
	 *
	 * <p>The result map contains:
	 * <ul>
	 *   <li>Collection metadata (database, collection, docsAnalyzed, totalDocs, durationMs)</li>
	 *   <li>{@code aborted} flag - {@code true} if the analysis was aborted</li>
	 *   <li>Root-level field summaries (nested depth up to {@code MAX_DEPTH})</li>
	 *   <li>Stats: {@code totalFields} and {@code fieldsWithMultipleTypes}</li>
	 * </ul>
	 *
	 * @param analysis the analysis result to summarize
	 * @return map with {@code database, collection, docsAnalyzed, totalDocs, durationMs,
	 *         [aborted], fields, stats}
	 */
	public Map summarize(SchemaAnalysisResult analysis) {
		final Map result = new LinkedHashMap();
		result.put("database", analysis.database());
		result.put("collection", analysis.collection());
		result.put("docsAnalyzed", analysis.docsAnalyzed());
		result.put("totalDocs", analysis.totalDocs());
		result.put("durationMs", analysis.durationMs());

		// The key is written only when aborted; a finished analysis has no "aborted" entry rather
		// than false.
		if (analysis.isAborted()) {
			result.put("aborted", true);
		}

		final Field rootField = analysis.rootField;
		// Without a root field or root object type the map ends after the metadata, with no
		// "fields" or "stats" keys.
		if (rootField == null) {
			return result;
		}

		final ObjectType objectType = rootField.objectType();
		if (objectType == null) {
			return result;
		}

		// One counter pair for the whole recursive walk, so the stats include nested and
		// array-element subfields as well as root fields.
		final IntPair counts = new IntPair();
		final List fields = summarizeFields(objectType.fields(), 0, counts);
		result.put("fields", fields);
		final Map stats = new LinkedHashMap();
		stats.put("totalFields", counts.first);
		stats.put("fieldsWithMultipleTypes", counts.second);
		result.put("stats", stats);

		return result;
	}

	private boolean isTooDeepOrEmpty(Collection fields, int depth) {
		return depth > MAX_DEPTH || fields == null || fields.isEmpty();
	}

	private List summarizeFields(Collection<Field> fields, int depth, IntPair counts) {
		if (isTooDeepOrEmpty(fields, depth)) {
			return List.of();
		}

		final List result = new ArrayList(fields.size());

		for (Field field : fields) {
			if (field.presence() < MIN_PRESENCE) {
				continue;
			}

			final Map fieldMap = describeField(field, depth, counts);
			if (fieldMap != null) {
				result.add(fieldMap);
			}
		}

		return result;
	}

	private Map describeField(Field field, int depth, IntPair counts) {
		// Counted before the types are looked at, so every field that passed the presence check
		// adds one, whatever its type.
		counts.first++;

		final Map result = new LinkedHashMap();
		result.put("name", field.name());
		result.put("presence", Math.round(field.presence() * PERMILLE_FACTOR) / DECIMAL_FACTOR + "%");

		final Collection<FieldTypeCount> types = field.types();

		// Exactly one type gives a flat "type" key; any other count takes the list branch, adds
		// one to fieldsWithMultipleTypes and sets hasTypeConflict.
		if (types.size() == 1) {
			final FieldTypeCount task = types.iterator().next();
			result.put("type", typeName(task));
			addTypeDetails(result, task, depth, counts);
		} else {
			counts.second++;
			final List typesList = new ArrayList(types.size());
			for (FieldTypeCount task : types) {
				final Map td = new LinkedHashMap();
				td.put("type", typeName(task));
				// Uses the same one-decimal percent rounding as presence.
				td.put("frequency", Math.round(task.frequency() * PERMILLE_FACTOR) / DECIMAL_FACTOR + "%");
				addTypeDetails(td, task, depth, counts);
				typesList.add(td);
			}
			result.put("types", typesList);
			result.put("hasTypeConflict", true);
		}

		return result;
	}

	private void addTypeDetails(Map target, FieldTypeCount task, int depth, IntPair counts) {
		// Object and array types recurse, numeric groups only list their members, and any other
		// type adds no detail.
		if (task instanceof ObjectType) {
			addNestedFields(target, (ObjectType) task, depth, counts);
		} else if (task instanceof ArrayType) {
			addArrayElements(target, (ArrayType) task, depth, counts);
		} else if (task instanceof NumericGroup) {
			addNumericTypes(target, (NumericGroup) task);
		}
	}

	private void addNestedFields(Map target, ObjectType obj, int depth, IntPair counts) {
		// An empty list, from passing MAX_DEPTH or from every subfield being under the presence
		// floor, leaves the key out instead of writing an empty list.
		final List nested = summarizeFields(obj.fields(), depth + 1, counts);
		if (!nested.isEmpty()) {
			target.put("fields", nested);
		}
	}

	private void addArrayElements(Map target, ArrayType arr, int depth, IntPair counts) {
		final Map elements = describeArrayElements(arr, depth, counts);
		if (!elements.isEmpty()) {
			target.put("arrayElements", elements);
		}
	}

	private void addNumericTypes(Map target, NumericGroup group) {
		final List numericTypes = new ArrayList();
		for (FieldTypeCount numType : group.numericTypes()) {
			if (numType.count() > 0) {
				// Names come from the lowercased enum toString, not TYPE_NAMES, so they can differ
				// from the text used for "type".
				numericTypes.add(numType.fieldType().toString().toLowerCase());
			}
		}
		// Only a group in which two or more numeric types were actually seen gets the list.
		if (numericTypes.size() > 1) {
			target.put("numericTypes", numericTypes);
		}
	}

	/**
	 * Describes the element types within an array. If the array contains multiple types,
	 * all type names are listed in {@code elementTypes}.
	 *
	 * @param array array field type
	 * @param depth current nesting depth (passed to nested field summarization)
	 * @param counts running field counts (shared with the parent summarizeFields call)
	 * @return map with {@code elementType}, {@code elementTypes}, and/or {@code avgLength}
	 */
	private Map describeArrayElements(ArrayType array, int depth, IntPair counts) {
		final LinkedHashMap result = new LinkedHashMap();
		final Field elemField = array.elementField();

		// Without an element field only avgLength can be added, and an empty map makes
		// addArrayElements drop the key.
		if (elemField != null) {
			addElementType(result, elemField, depth, counts);
		}

		addAvgLength(result, array);

		return result;
	}

	private void addElementType(Map target, Field elemField, int depth, IntPair counts) {
		final Collection<FieldTypeCount> elemTypes = elemField.types();
		// The element field itself never goes through describeField, so it is not counted in
		// totalFields; only the subfields of a single object element type are, through
		// summarizeFields at depth + 1.
		if (elemTypes.size() == 1) {
			final FieldTypeCount elem = elemTypes.iterator().next();
			target.put("elementType", typeName(elem));
			addSubFields(target, elem, depth, counts);
		} else if (elemTypes.size() > 1) {
			// Mixed element types list just their names; object elements among them are not walked
			// and fieldsWithMultipleTypes is not raised.
			addMixedTypes(target, elemTypes);
		}
	}

	private void addSubFields(Map target, FieldTypeCount elem, int depth, IntPair counts) {
		if (elem instanceof ObjectType) {
			final List fields = summarizeFields(((ObjectType) elem).fields(), depth + 1, counts);
			if (!fields.isEmpty()) {
				target.put("fields", fields);
			}
		}
	}

	private void addMixedTypes(Map target, Collection<FieldTypeCount> elemTypes) {
		final List typeStrings = new ArrayList(elemTypes.size());
		for (FieldTypeCount t : elemTypes) {
			typeStrings.add(typeName(t));
		}
		target.put("elementTypes", typeStrings);
		target.put("mixedTypes", true);
	}

	private void addAvgLength(Map target, ArrayType array) {
		// Math.round returns a long and dividing by 10.0 restores one decimal: avgLength 2.345 →
		// 23.45 → 23 → 2.3. An array with a zero count gets no avgLength.
		if (array.count() > 0) {
			target.put("avgLength", Math.round(array.avgLength() * DECIMAL_FACTOR) / DECIMAL_FACTOR);
		}
	}

	private String typeName(FieldTypeCount task) {
		final String named = TYPE_NAMES.get(task.fieldType());
		// Field types missing from TYPE_NAMES are shown by their lowercased enum name.
		return named != null ? named : task.fieldType().toString().toLowerCase();
	}
}
