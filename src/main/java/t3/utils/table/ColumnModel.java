package t3.utils.table;

import java.util.List;

import utils.docsview.tableview.FieldColumn;

/**
 * The columns a table adds to the ones its rows bring (columns with no values yet); removing one
 * from the list removes it from the table when the table is built again.
 */
public interface ColumnModel {

	/**
	 * Read when the table is built again, so changes to the list take effect then.
	 */
	List<FieldColumn> getColumns();
}
