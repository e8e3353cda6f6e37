/*
 * Turns a selection of a tree or table view into the set of enabled actions, starting from the
 * owner's read-only state. Refresh, export and find are always enabled, while expand and collapse
 * are enabled only outside the table. The other actions depend on how many documents and fields
 * are selected. Document-only selections enable document actions, and a single field enables value
 * actions chosen by its type and position. Several fields enable copying and removing many values.
 */
package app.utils.docsview;

import java.util.List;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;

/**
 * Works out which actions a selection of a tree or table view allows.
 */
final class SelectionFeatures {

	private SelectionFeatures() {
	}

	/**
	 * @param owner     the view's command handler; its read-only state disables the editing actions
	 * @param selection the selected documents, fields and elements
	 * @param table     whether the selection is of the table view
	 */
	static CollectionFeatures of(ReadOnlyStatus owner, List selection, boolean table) {
		CollectionFeatures features = new CollectionFeatures(owner);
		features.setRefresh(true);
		features.setExportDocuments(true);
		features.setFind(true);
		features.setExpand(!table);
		features.setExpandRecursive(!table);
		features.setCollapse(!table);
		int documents = 0;
		int fields = 0;
		// The sole selected item is cast to a node here but is used below only when the counts
		// show it is a field.
		DocumentNode single = selection.size() == 1 ? (DocumentNode) selection.get(0) : null;
		for (Object item : selection) {
			if (item instanceof DocumentAttribute) {
				documents++;
			} else if (item instanceof DocumentNode) {
				fields++;
			}
		}
		// Selections that mix documents and fields fall through both branches, so they get no
		// document actions.
		if (documents == 1 && fields == 0) {
			features.setCopyDocument(true);
			features.setCopyDocumentCsv(true);
			features.setDeleteDocument(true);
			features.setEditJson(true);
			features.setViewJson(true);
			features.setRefreshDocument(true);
			features.setAddKey(true);
		} else if (documents > 1 && fields == 0) {
			features.setCopyMultipleDocuments(true);
			features.setCopyMultipleDocumentsCsv(true);
			features.setRemoveMultiple(true);
		}
		if (fields > 0 && single != null) {
			features.setCopyValue(true);
			features.setEditValue(true);
			features.setEditJson(true);
			features.setViewJson(true);
			features.setRefreshDocument(true);
			features.setCopyIdAsDate(single.getFieldType() == FieldType.OBJECT_ID);
			features.setFollowId(single.getFieldType() == FieldType.OBJECT_ID || single.getFieldType() == FieldType.DBREF);
			features.setBinaryField(single.getFieldType() == FieldType.BINARY);
			if (single.isArrayItem()) {
				features.setRemoveElement(true);
			} else {
				// _id is protected only as a direct field of a document; an _id inside an embedded
				// document can still be removed or renamed.
				features.setRemoveField(!"_id".equals(single.getName()) || !(single.getParent() instanceof DocumentAttribute));
				features.setRenameKey(!"_id".equals(single.getName()) || !(single.getParent() instanceof DocumentAttribute));
			}
			if (single instanceof DocumentElement) {
				features.setAddElement(true);
			} else if (single instanceof MessageNode) {
				features.setAddKey(true);
			}
		} else if (fields > 1) {
			features.setCopyMultipleValues(true);
			features.setRemoveMultiple(true);
		}
		if (table) {
			features.setAddColumn(true);
		}
		return features;
	}
}
