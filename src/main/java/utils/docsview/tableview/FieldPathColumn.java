package utils.docsview.tableview;

import java.util.Optional;

import app.query.masking.MaskingUtils;
import app.utils.docsview.PathElement;
import app.utils.docsview.ViewLevelPath;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;

/**
 * A column of a table level: a field of the rows (a path such as "size.h" for an embedded field),
 * the values of array elements, or the id of the document each row belongs to.
 */
final class FieldPathColumn implements DocsTableColumn {

	private final DocsTableNode root;
	private final ViewLevelPath fieldPath;
	private final SortColumn kind;

	FieldPathColumn(DocsTableNode root, ViewLevelPath fieldPath, SortColumn kind) {
		this.root = root;
		this.fieldPath = fieldPath;
		this.kind = kind;
	}

	@Override
	public DocsTableNode getRootItem() {
		return root;
	}

	@Override
	public Optional<DocumentNode> findDocument(ColumnRef element) {
		if (element == null) {
			return Optional.empty();
		}
		DocumentNode node = element.getNode();
		// The kind decides how a cell is found. DocumentId reads the id of the row's document,
		// ArrayValue takes the row node itself, and any other kind walks the field path from the
		// row.
		switch (kind) {
		case DocumentId:
			return node.getDocument() == null ? Optional.empty() : Optional.ofNullable(node.getDocument().getId());
		case ArrayValue:
			// A row that is itself a document has no single array value, so its cell is empty.
			return DocsTableNode.isDocument(node) ? Optional.empty() : Optional.of(node);
		default:
			for (Object step : fieldPath.getElements()) {
				// Each step needs a document to go into. A missing field or a plain value part-way
				// gives an empty cell; for example, "size.h" on a row whose size is a number.
				if (node == null || !DocsTableNode.isDocument(node)) {
					return Optional.empty();
				}
				node = node.getChild(((PathElement) step).getName());
			}
			return Optional.ofNullable(node);
		}
	}

	@Override
	public String getName() {
		return fieldPath.toStringFrom(null);
	}

	@Override
	public ViewLevelPath getFieldPath() {
		return fieldPath;
	}

	@Override
	public ViewLevelPath getParentPath() {
		return root.getLevelPath();
	}

	@Override
	public boolean isNested() {
		// A path of more than one step, such as "size.h", counts as nested.
		return fieldPath.size() > 1;
	}

	@Override
	public SortColumn getSortColumn() {
		return kind;
	}

	@Override
	public Optional findField(ColumnRef element) {
		return findDocument(element).map(node -> new PathElement(node.getName(), node.getFieldType()));
	}

	/** Whether values of the column are hidden to protect sensitive data; they cannot be edited. */
	@Override
	public boolean isLocked() {
		// One hidden cell in any row locks the whole column, and the scan stops at the first.
		for (Object row : root.getElements()) {
			if (findDocument((ColumnRef) row).map(MaskingUtils::isHidden).orElse(false)) {
				return true;
			}
		}
		return false;
	}

	/** Whether some cell of the column is an embedded document or an array, which can be stepped into. */
	boolean hasContainers() {
		for (Object row : root.getElements()) {
			DocumentNode cell = findDocument((ColumnRef) row).orElse(null);
			if (cell != null && (DocsTableNode.isDocument(cell) || cell instanceof DocumentElement)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		// Root is compared by identity, so equal paths under different roots are different
		// columns. Leaving root out of hashCode stays consistent with this.
		return o instanceof FieldPathColumn other && other.root == root && other.kind == kind
				&& other.fieldPath.equals(fieldPath);
	}

	@Override
	public int hashCode() {
		return fieldPath.hashCode() * 31 + kind.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
