/*
 * Sorts the connection tree when a column header is clicked.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeColumn;

class ColumnSortListener extends SelectionAdapter {

    final DocumentsView sortKey;
    final TreeColumn column;
    final ConnectionTree view;

    ColumnSortListener(ConnectionTree view, DocumentsView sortBy, TreeColumn column) {
        this.view = view;
        this.sortKey = sortBy;
        this.column = column;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The model sorts first so that getSortDirection reports the direction of this sort; the
        // viewer, status bar and state are refreshed only after the tree shows the new column and
        // direction.
        view.model.sortBy(sortKey);
        view.tree.setSortColumn(column);
        view.tree.setSortDirection(view.model.getSortDirection());
        view.viewer.refresh();
        view.statusBar.update();
        view.refreshState();
    }

}
