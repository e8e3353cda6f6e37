package app.utils.docsview;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Table;

/**
 * Keeps the viewer's record of the row that has the focus in step with the table's selection.
 */
class TableSelectionListener implements ISelectionChangedListener {

	final FocusCellTableViewer viewer;
	final Table table;

	TableSelectionListener(FocusCellTableViewer viewer, Table table) {
		this.viewer = viewer;
		this.table = table;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// SWT answers -1 when no row is selected, so focusRow can be -1; with several rows
		// selected, only one index is kept.
		viewer.focusRow = table.getSelectionIndex();
	}
}
