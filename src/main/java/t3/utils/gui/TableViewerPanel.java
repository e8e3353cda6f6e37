package t3.utils.gui;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 * A panel holding one table and its viewer, which the subclass creates in
 * {@link #createContents(Composite, boolean)}; the subclass may also install keyboard shortcuts.
 */
public abstract class TableViewerPanel extends Composite {

	protected Table table;
	protected CheckboxTableViewer viewer;

	public TableViewerPanel(Composite parent) {
		this(parent, false);
	}

	public TableViewerPanel(Composite parent, boolean property) {
		this(parent, false, property, true);
	}

	/**
	 * @param bordered whether the panel has a border
	 * @param property handed to createContents (e.g. whether the table has check boxes)
	 * @param shortcuts whether to install the keyboard shortcuts
	 */
	public TableViewerPanel(Composite parent, boolean bordered, boolean property, boolean shortcuts) {
		super(parent, bordered ? SWT.BORDER : SWT.NONE);
		setLayout(new FillLayout());
		Composite content = new Composite(this, SWT.NONE);
		createContents(content, property);
		if (shortcuts) {
			installShortcuts();
		}
	}

	/**
	 * Creates the table and the viewer in the composite.
	 */
	protected abstract void createContents(Composite composite, boolean property);

	protected void installShortcuts() {
	}

	/**
	 * The table.
	 */
	public Control getControl() {
		return table;
	}
}
