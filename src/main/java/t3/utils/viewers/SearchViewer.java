/*
 * Builds a label above a table viewer in a one-column grid without margins, with the table taking
 * all spare space. setContent fills the table from a list of rows. It rebuilds the table columns
 * from SearchColumn definitions only when the column list differs from the one shown last. The
 * other methods pass selection and control access through to the viewer.
 */
package t3.utils.viewers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A titled list of search results in columns.
 */
public class SearchViewer {

	private final Composite container;
	private final Label label;
	private final TableViewer viewer;
	/**
	 * A copy of the last column list used, compared with equals to decide whether the columns must
	 * be rebuilt; it is null until the first setContent.
	 */
	private List<SearchColumn> shownColumns;

	SearchViewer(Composite parent, int style, boolean headerVisible) {
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer = new TableViewer(container, style | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTable().setHeaderVisible(headerVisible);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
	}

	public void setLabel(String text) {
		label.setText(text == null ? "" : text);
	}

	/** Shows the rows in the columns (the columns are made anew when they change). */
	public void setContent(List<?> rows, List<? extends SearchColumn> columns) {
		Table table = viewer.getTable();
		// The check uses List.equals, element by element, so the same columns in a new list do not
		// force a rebuild. A changed list disposes every existing column before the new ones are
		// added.
		if (!columns.equals(shownColumns)) {
			shownColumns = new ArrayList<>(columns);
			for (TableColumn column : table.getColumns()) {
				column.dispose();
			}
			for (SearchColumn column : columns) {
				TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
				viewerColumn.getColumn().setText(column.getText());
				viewerColumn.getColumn().setWidth(column.getWidth());
				viewerColumn.setLabelProvider(column.getLabelProvider());
			}
		}
		// The array content provider takes the rows as an array, and each row becomes one table
		// item.
		viewer.setInput(rows.toArray());
	}

	public IStructuredSelection getSelectionSource() {
		return viewer.getStructuredSelection();
	}

	public void select(ISelection selection) {
		viewer.setSelection(selection, true);
	}

	public void addSelectionListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}

	public Control getControl() {
		return viewer.getControl();
	}

	public Composite getContainer() {
		return container;
	}
}
