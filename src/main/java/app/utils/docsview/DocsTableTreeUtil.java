/*
 * Helpers over nested document tables: one repeatedly marks columns for embedded expansion until
 * nothing new appears, one resets that expansion, and one gathers the columns of nested tables
 * reachable from a root.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import utils.docsview.tableview.ColumnRef;
import utils.docsview.tableview.DocsTableNode;
import utils.docsview.tableview.SortColumn;
import utils.docsview.tableview.DocsTableColumn;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

public final class DocsTableTreeUtil {

	private DocsTableTreeUtil() {} // prohibit instantiation

	public static DocsTableNode expandToFixpoint(DocsTableNode table) {
		// Each pass re-applies the view state and then flags every visible column as expanded. Any
		// column found unflagged forces another pass, since its expansion can add columns.
		// Example: a and b are unflagged, so another pass runs; the re-applied table shows a, b
		// and a.x, and a.x is unflagged; the third pass finds all flagged and stops. A missing
		// view state is replaced by a fresh local one that is not stored on the owner.
		boolean changed;
		DocsTableViewState viewState = table.getOwner().getViewState();
		if (viewState == null) {
			viewState = new DocsTableViewState();
		}
		do {
			changed = false;
			table = table.applyViewState(viewState);
			for (DocsTableColumn c : table.getColumns()) {
				// The flag must be read before it is set; swapped, changed would stay false and
				// the loop would end after one pass.
				changed |= !viewState.getExpandEmbeddedFields(table, c);
				viewState.setExpandEmbeddedFields(table, c, true);
			}
		} while (changed);
		return table;
	}

	public static DocsTableNode clearViewState(DocsTableNode table) {
		table.getOwner().getViewState().resetEmbeddedExpansion();
		return table.rebuild();
	}

	public static List collectNodes(DocsTableNode table) {
		// Breadth-first walk over a work list. For each dequeued table, child tables come from
		// each column's embedded object table, its embedded array table, and each cell's document
		// table. A child counts only if it is a different node with a Data column (array and
		// document tables also accept ArrayValue). Its columns are appended and it is queued. The
		// root's own columns are never added.
		List result = new ArrayList<>();
		Deque workList = new LinkedList<>();
		workList.add(table);
		while (!workList.isEmpty()) {
			table = (DocsTableNode) workList.removeFirst();
			for (DocsTableColumn column : table.getColumns()) {
				DocsTableNode embeddedDocTable = table.getEmbeddedTable(column, FieldType.OBJECT);
				if (embeddedDocTable != table && embeddedDocTable.getColumns().stream().anyMatch(c -> c.getSortColumn() == SortColumn.Data)) {
					result.addAll(embeddedDocTable.getColumns());
					workList.add(embeddedDocTable);
				}
			}
			for (DocsTableColumn column : table.getColumns()) {
				DocsTableNode embeddedArrayTable = table.getEmbeddedTable(column, FieldType.ARRAY);
				if (embeddedArrayTable != table && embeddedArrayTable.getColumns().stream().anyMatch(
					c -> c.getSortColumn() == SortColumn.Data || c.getSortColumn() == SortColumn.ArrayValue)) {
					result.addAll(embeddedArrayTable.getColumns());
					workList.add(embeddedArrayTable);
				}
			}
			// getTableFor builds a new node on each call, so a table is known by its level path.
			Set<ViewLevelPath> documentTables = new HashSet<>();
			for (DocsTableColumn column : table.getColumns()) {
				for (ColumnRef ref : table.getColumnRefs()) {
					// The loop visits every column and row pair, but a table reached through
					// several cells is queued and collected only once.
					DocumentNode documentNode = column.findDocument(ref).orElse(null);
					if (documentNode != null) {
						DocsTableNode documentTable = table.getTableFor(documentNode);
						if (documentTable != table && documentTable.getColumns().stream().anyMatch(
							c -> c.getSortColumn() == SortColumn.Data || c.getSortColumn() == SortColumn.ArrayValue)
							&& documentTables.add(documentTable.getLevelPath())) {
							result.addAll(documentTable.getColumns());
							workList.add(documentTable);
						}
					}
				}
			}
		}
		return result;
	}
}
