/*
 * Helpers over a metadata reader. They look up exactly one table by catalog, schema and name, or
 * read every table of a catalog through a cursor. They also map a column's ColumnType onto a
 * document FieldType, limited to a list the caller allows. The class holds the two field-type
 * lists offered for that mapping and joins dotted paths and names.
 */
package app.veltavio;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.veltavio.column.ColumnSpec;
import t3.veltavio.column.ColumnType;
import t3.veltavio.metadata.MetadataCursor;
import t3.veltavio.metadata.MetadataReader;
import t3.veltavio.metadata.TableMetadata;
import t3.utils.document.FieldType;

public class MetadataUtils {

	/**
	 * Unmodifiable list of every offered type, including ARRAY, OBJECT and NULL. UNDEFINED comes
	 * first, and the rest are sorted by description.
	 */
	public static final List<FieldType> ALL_FIELD_TYPES;
	/**
	 * The same list without ARRAY, OBJECT and NULL.
	 */
	public static final List<FieldType> SIMPLE_FIELD_TYPES;

	static {
		List<FieldType> all = Lists.newArrayList(FieldType.STRING, FieldType.NUMBER, FieldType.NUMBER_INT,
				FieldType.NUMBER_LONG, FieldType.NUMBER_DECIMAL, FieldType.BOOLEAN, FieldType.DATE, FieldType.BINARY,
				FieldType.REGEX, FieldType.OBJECT_ID, FieldType.ARRAY, FieldType.OBJECT, FieldType.NULL);

		List<FieldType> simple = Lists.newArrayList(FieldType.STRING, FieldType.NUMBER, FieldType.NUMBER_INT,
				FieldType.NUMBER_LONG, FieldType.NUMBER_DECIMAL, FieldType.BOOLEAN, FieldType.DATE, FieldType.BINARY,
				FieldType.REGEX, FieldType.OBJECT_ID);

		// Sorted before UNDEFINED is inserted, so UNDEFINED stays at index 0 whatever its
		// description.
		all.sort(Comparator.comparing(FieldType::getDescription));
		simple.sort(Comparator.comparing(FieldType::getDescription));
		
		all.add(0, FieldType.UNDEFINED);
		simple.add(0, FieldType.UNDEFINED);

		ALL_FIELD_TYPES = Collections.unmodifiableList(all);
		SIMPLE_FIELD_TYPES = Collections.unmodifiableList(simple);
	}

	public static TableMetadata getTable(MetadataReader reader, TableName table) throws QueryException {
		return getTable(reader, table.getCatalog(), table.getSchema(), table.getName());
	}

	public static TableMetadata getTable(MetadataReader reader, String catalog, String schema, String name)
			throws QueryException {
		List<TableMetadata> matching = reader.findTables(catalog, schema, name, null);
		// The name is a search pattern (_ and % match any character): only the table of that name counts.
		matching.removeIf(table -> !table.getName().equalsIgnoreCase(name));
		// No match at all, or several matches that differ only in letter case, both throw. The
		// message lists the found names when there are any.
		if (matching.size() != 1) {
			String inputName = joinNames(catalog, schema, name);

			List<String> resultNames = matching.stream()
					.map(x -> joinNames(x.getCatalog(), x.getSchema(), x.getName()))
					.collect(Collectors.toList());

			throw new QueryException("Error when trying to read metadata for table " + inputName
					+ ". Expected one result but got " + matching.size() + "."
					+ (!matching.isEmpty() ? " The results are: " + StringUtils.join(resultNames, ", ") + "." : ""));
		}

		return matching.get(0);
	}

	public static List<TableMetadata> getTables(MetadataReader reader, String catalog) {
		// try-with-resources closes the cursor even when fetchAll throws.
		try (MetadataCursor<TableMetadata> cursor = reader.openTables(catalog)) {
			return cursor.fetchAll();
		}
	}

	/**
	 * A null spec gives UNDEFINED. So does a mapped type missing from validTargetTypes, for
	 * example DATE when the list lacks it.
	 */
	public static FieldType mapFieldType(ColumnSpec spec, List<FieldType> validTargetTypes) {
		if (spec == null) {
			return FieldType.UNDEFINED;
		}

		FieldType result = toFieldType(spec);
		if (!validTargetTypes.contains(result)) {
			result = FieldType.UNDEFINED;
		}

		return result;
	}

	private static FieldType toFieldType(ColumnSpec spec) {
		ColumnType valueType = spec.getType();

		// JSON maps to UNDEFINED. A ColumnType without a case is logged and treated as STRING.
		switch (valueType) {
		case BOOL:
			return FieldType.BOOLEAN;

		case BYTES:
			return FieldType.BINARY;

		case DECIMAL:
			return FieldType.NUMBER_DECIMAL;

		case DOUBLE:
			return FieldType.NUMBER;

		case INT32:
			return FieldType.NUMBER_INT;

		case INT64:
			return FieldType.NUMBER_LONG;

		case JSON:
			return FieldType.UNDEFINED;

		case STRING:
			return FieldType.STRING;

		case TIMESTAMP:
			return FieldType.DATE;

		default:
			Logger.error("Unhandled target type: " + valueType);
			return FieldType.STRING;
		}
	}

	public static String joinPath(String base, String child) {
		// A null part is dropped: (null, "b") gives "b", ("a", "b") gives "a.b", and two nulls
		// give null. An empty string is kept, so ("", "b") gives ".b".
		if (base == null && child == null) {
			return null;
		} else if (child == null) {
			return base;
		} else if (base == null) {
			return child;
		} else {
			return base + "." + child;
		}
	}

	private static String joinNames(String catalog, String schema, String name) {
		// Null parts are skipped, so ("c", null, "t") reads "c.t" in the error message.
		return Lists.newArrayList(catalog, schema, name).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.joining("."));
	}

}
