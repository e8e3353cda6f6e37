package t3.utils.swt;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Editing support of a viewer column whose values are edited as text in the cell. Subclasses read
 * and write the values; every element is editable unless {@link #canEdit} says otherwise.
 */
public abstract class TextEditingSupport extends EditingSupport {

	private final CellEditor editor;

	protected TextEditingSupport(ColumnViewer viewer) {
		super(viewer);
		// One text editor serves every row of the column. The cast requires the viewer's control
		// to be a Composite, such as a table or tree, or the constructor throws
		// ClassCastException.
		editor = new TextCellEditor((Composite) viewer.getControl());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}
}
