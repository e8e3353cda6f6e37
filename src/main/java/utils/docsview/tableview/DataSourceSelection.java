/*
 * Holds a table selection as row indices and one column index, apart from the model objects, so it
 * can be compared, stored and mapped back later. fromModel and toModel convert to and from
 * SelectionResult through an IndexMapper. Instances are immutable, and the with methods return new
 * ones. A column index of -1 stands for no column.
 */
package utils.docsview.tableview;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import t3.utils.table.DataTableColumn;
import t3.utils.table.IndexMapper;
import t3.utils.table.SelectionResult;

public class DataSourceSelection {

  /**
   * Copied into an ImmutableList when built, so later changes to the caller's collection do not
   * show here. Order counts in equals and hashCode.
   */
  private final ImmutableList rowIndices;
  private final int columnIndex;

  public DataSourceSelection(Collection rowIndices, int columnIndex) {
    this.rowIndices = ImmutableList.copyOf(rowIndices);
    this.columnIndex = columnIndex;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  /**
   * Returns a new mutable copy on each call; changing it leaves this selection unchanged.
   */
  public List<Integer> getRowIndices() {
    return Lists.newArrayList(rowIndices);
  }

  @Override
  public String toString() {
    return "DataSourceSelection{" + "rowIndices=" + rowIndices + ", columnIndex=" + columnIndex + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DataSourceSelection that = (DataSourceSelection) o;
    if (!Objects.equals(rowIndices, that.rowIndices)) {
      return false;
    }
    return columnIndex == that.columnIndex;
  }

  @Override
  public int hashCode() {
    return 31 * rowIndices.hashCode() + columnIndex;
  }

  public DataSourceSelection withColumnIndex(int columnIndex) {
    return new DataSourceSelection(rowIndices, columnIndex);
  }

  public DataSourceSelection withRowIndices(Collection rowIndices) {
    return new DataSourceSelection(rowIndices, columnIndex);
  }

  public static DataSourceSelection empty() {
    return new DataSourceSelection(Lists.newArrayList(), -1);
  }

  /**
   * Rows the mapper gives a negative index are dropped, and an absent column becomes -1. Example:
   * rows mapped to 3, -1 and 5 give indices [3, 5].
   */
  public static DataSourceSelection fromModel(IndexMapper mapper, SelectionResult selection) {
    int columnIndex = selection.getColumn().map(mapper::columnIndexOf).orElse(-1);
    List rows = selection.getRows().stream()
        .map(mapper::rowIndexOf)
        .filter(index -> index >= 0)
        .collect(Collectors.toList());
    return new DataSourceSelection(rows, columnIndex);
  }

  /**
   * Indices for which the mapper has no row are dropped, and a column index with no column gives a
   * null column in the result.
   */
  public SelectionResult toModel(IndexMapper indexMapper) {
    DataTableColumn columnModel = indexMapper.columnAt(getColumnIndex()).orElse(null);
    List rowModels = getRowIndices().stream()
        .map(index -> indexMapper.rowAt(index).orElse(null))
        .filter(o -> o != null)
        .collect(Collectors.toList());
    return new SelectionResult(rowModels, columnModel);
  }

  public static DataSourceSelection ofRow(int row, int column) {
    return new DataSourceSelection(Lists.newArrayList(row), column);
  }
}
