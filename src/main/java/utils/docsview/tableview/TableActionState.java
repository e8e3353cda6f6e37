package utils.docsview.tableview;

import java.util.List;
import java.util.Optional;

import app.utils.docsview.CollectionFeatures;
import t3.utils.document.DocumentAttribute;

/**
 * Which of the table's shortcuts the selection allows, read off the features of the selection.
 */
final class TableActionState {

	private final CollectionFeatures features;
	private final Optional<DocsTableColumn> column;
	private final List<ColumnRef> rows;

	TableActionState(CollectionFeatures features, Optional<DocsTableColumn> column, List<ColumnRef> rows) {
		this.features = features;
		this.column = column;
		this.rows = rows;
	}

	private boolean documentRows() {
		// An empty selection is not document rows. A single row that is not a DocumentAttribute
		// makes the whole selection count as fields.
		return !rows.isEmpty() && rows.stream().allMatch(row -> row.getNode() instanceof DocumentAttribute);
	}

	boolean canRefreshDocument() {
		return features.isRefreshDocument();
	}

	boolean canRenameField() {
		return features.isRenameKey();
	}

	boolean canEditValue() {
		return features.isEditValue();
	}

	/** An empty cell of a field column: its value is added in the value editor. */
	boolean canEditValueInEditor() {
		return features.isAddNewValue();
	}

	boolean canInsertDocument() {
		return features.isAddDocument();
	}

	/** The column of the focused cell, when it is a field's. */
	Optional<DocsTableColumn> getSelectedField() {
		// Columns of the other kinds, array values and document id, give empty.
		return column.filter(c -> c.getSortColumn() == SortColumn.Data);
	}

	boolean canViewDocument() {
		return features.isViewJson();
	}

	boolean canEditDocument() {
		return features.isEditJson();
	}

	boolean canPasteDocuments() {
		return features.isPasteDocument();
	}

	boolean canOpenCollectionDialogs() {
		return features.isUpdateRemoveDialog();
	}

	boolean canFollowReference() {
		return features.isFollowId();
	}

	boolean canRemoveDocument() {
		return features.isDeleteDocument();
	}

	boolean canRemoveField() {
		// One action covers removing a field and removing an array element.
		return features.isRemoveField() || features.isRemoveElement();
	}

	boolean canRemoveFields() {
		// This and canRemoveMultipleDocuments are never both true, because documentRows splits a
		// multiple removal between fields and whole documents. With no rows selected, only this
		// one can hold.
		return features.isRemoveMultiple() && !documentRows();
	}

	boolean canRemoveMultipleDocuments() {
		return features.isRemoveMultiple() && documentRows();
	}

	boolean canAddField() {
		return features.isAddKey();
	}

	/** A column for a field none of the rows has yet. */
	boolean canAddFieldToDocument() {
		// Needs the writable feature as well as addColumn.
		return features.isAddColumn() && features.isWritable();
	}

	boolean canStepIntoValue() {
		return features.isStepIntoIndividually();
	}

	boolean canStepIntoColumn() {
		return features.isStepInto();
	}

	boolean canStepOut() {
		return features.isStepOut();
	}

	boolean canCopyCellValue() {
		return features.isCopyValue();
	}

	boolean canCopyCellValues() {
		return features.isCopyMultipleValues();
	}

	boolean canCopyObjectIdDate() {
		return features.isCopyIdAsDate();
	}

	boolean canCopyDocument() {
		return features.isCopyDocument();
	}

	boolean canCopyDocuments() {
		return features.isCopyMultipleDocuments();
	}
}
