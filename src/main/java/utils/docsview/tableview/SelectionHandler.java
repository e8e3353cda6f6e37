/*
 * On a selection event, reapplies the table's current selection with its column replaced by the
 * first selected column, or by null when no column is selected.
 */
package utils.docsview.tableview;

import com.google.common.collect.Iterables;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.table.DataTableColumn;

class SelectionHandler extends SelectionAdapter {

  final LevelTableView owner;

  SelectionHandler(LevelTableView value) {
    this.owner = value;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    owner.tableView.table.setSelection(owner.tableView.table.getSelection()
        .withColumn(Iterables.getFirst(owner.tableView.table.getSelectedColumns(), null)));
  }
}
