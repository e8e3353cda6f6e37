/*
 * Header click action for one column. A hidden column is revealed instead of sorted. Otherwise the
 * next direction is computed and applied to the view model as a copy of the table model sorted on
 * this column's name.
 */
package utils.docsview.tableview;

import java.util.Objects;

import app.utils.docsview.DocsTableViewState;
import t3.utils.table.DataTableColumn;
import t3.utils.table.HeaderAction;

final class SortToggleAction implements HeaderAction {

  private final DataTableColumn column;
  private final DocsTableColumn rowModel;
  private final DocsTableViewState viewState;
  final DocsTableView owner;

  SortToggleAction(DocsTableView owner, DataTableColumn column, DocsTableColumn rowModel, DocsTableViewState viewState) {
    this.owner = owner;
    this.column = column;
    this.rowModel = rowModel;
    this.viewState = viewState;
  }

  @Override
  public void execute() {
    if (viewState.isColumnHidden(rowModel)) {
      owner.revealColumn(column, rowModel);
      return;
    }

    SortDirection direction = nextSortDirection();
    owner.viewModel.apply(owner.tableModel.withSort(column.getName(), direction));
  }

  // Cycles Ascending -> Descending -> Natural for the sorted column; any other column starts Ascending.
  private SortDirection nextSortDirection() {
    // The sorted column is matched by name; with no sorted column, the name is compared against
    // null. Example: clicking a column already sorted Descending gives Natural, and clicking a
    // different column gives Ascending.
    boolean sameColumn = Objects.equals(
      column.getName(),
      owner.tableModel.getSortedColumn().map(nqp -> nqp.getName()).orElse(null));
    if (!sameColumn) {
      return SortDirection.Ascending;
    }
    switch (owner.tableModel.getViewOptions().getSortDirection()) {
      case Ascending:
        return SortDirection.Descending;
      case Descending:
        return SortDirection.Natural;
      default:
        return SortDirection.Ascending;
    }
  }
}
