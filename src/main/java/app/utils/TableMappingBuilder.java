package app.utils;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.sqlexport.mapping.TableMapping;
import t3.utils.sqlexport.model.MongoTypeFactory;

/**
 * Builds the table mapping of sample documents: a column per field found in them.
 */
public final class TableMappingBuilder {

	private TableMappingBuilder() {
	}

	/**
	 * @param tableName       the name of the table (the collection's)
	 * @param documents       the sample documents
	 * @param includeId       whether the _id field gets a column
	 * @param expandDocuments whether the fields of an embedded document get columns of their own
	 *                        (besides the document's); arrays are always one column
	 * @param keepAllTypes    whether a column keeps every type its values had, or only the first
	 */
	public static TableMapping build(String tableName, List<? extends DocumentAttribute> documents, boolean includeId,
			boolean expandDocuments, boolean keepAllTypes) {
		TableMapping mapping = new TableMapping(tableName);
		// No documents give a mapping without columns. A field found in several documents is added
		// once per document, so the mapping sees each sample's type.
		for (DocumentAttribute document : documents) {
			for (DocumentNode field : document.getChildren()) {
				// Only the top-level _id is left out; an _id inside an embedded document keeps its
				// column when documents are expanded.
				if (field != null && (includeId || !"_id".equals(field.getName()))) {
					add(mapping, new ArrayList<>(), field, expandDocuments, keepAllTypes);
				}
			}
		}
		return mapping;
	}

	private static void add(TableMapping mapping, List<String> parent, DocumentNode field, boolean expandDocuments,
			boolean keepAllTypes) {
		// Each field gets its own copy of the path, for example ["address", "city"], so sibling
		// fields do not share one list.
		List<String> names = new ArrayList<>(parent);
		names.add(field.getName());
		mapping.addType(names, MongoTypeFactory.create(field, false, true), keepAllTypes);
		// The container gets its own column above before its fields get theirs.
		if (expandDocuments && field instanceof ContainerNode && !(field instanceof DocumentElement)) {
			for (DocumentNode child : field.getChildren()) {
				if (child != null) {
					add(mapping, names, child, expandDocuments, keepAllTypes);
				}
			}
		}
	}
}
