/*
 * Column label provider that shows IndexStatusRow elements through the column's formatter, cast to
 * String, and shows empty text for any other element.
 */
package app.searchindex.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class StatusRowLabelProvider extends ColumnLabelProvider {
    final ColumnSpec column;

    StatusRowLabelProvider(ColumnSpec column) {
        this.column = column;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof IndexStatusRow) {
            IndexStatusRow row = (IndexStatusRow) element;
            return (String) column.formatter.apply(row);
        }
        return "";
    }
}
