package t3.utils.table;

import java.util.Optional;

/**
 * Maps the rows and columns of a table to their positions and back. A position that is not in the
 * table is -1, and a position with nothing at it gives an empty result.
 */
public interface IndexMapper {

	int columnIndexOf(DataTableColumn column);

	/**
	 * Rows are matched by equals, so equal rows all map to the first one's position.
	 */
	int rowIndexOf(Object row);

	Optional<DataTableColumn> columnAt(int index);

	Optional<Object> rowAt(int index);
}
