/*
 * Pairs a type-erased view path with a sort column as a map key. Both parts must be non-null. Two
 * keys are equal when their paths are equal and their sort columns are the identical object (==).
 */
package app.utils.docsview;

import com.google.common.base.Preconditions;

import utils.docsview.tableview.SortColumn;

class ColumnSortKey {

	public ColumnSortKey(utils.docsview.tableview.DocsTableColumn column) {
		// The column's element types are stripped, so columns whose paths differ only in type
		// produce equal keys.
		this(column.getViewPath().withoutTypes(), column.getSortColumn());
	}
	
	public ColumnSortKey(ViewLevelPath viewPath, SortColumn sortColumn) {
		Preconditions.checkNotNull(viewPath);
		Preconditions.checkNotNull(sortColumn);
		this.sortColumn = sortColumn;
		this.viewPath = viewPath;
	}

	final ViewLevelPath viewPath;
	final SortColumn sortColumn;
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		ColumnSortKey rhs = (ColumnSortKey) obj;
		if (!viewPath.equals(rhs.viewPath))
			return false;
		return sortColumn == rhs.sortColumn;
	}
	
	
	@Override
	public int hashCode() {
		int result = viewPath.hashCode();
		result = 31*result + sortColumn.hashCode();
		return result;
	}
	
}
