/*
 * Routes cell editing in the transform tree to the panel's type editor.
 */
package t3.eldanex.gui.model2;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

import t3.eldanex.gui.model2.schema.FieldChange;

class TransformEditingSupport extends EditingSupport {

	final TransformPanel owner;

	TransformEditingSupport(TransformPanel owner, ColumnViewer viewer) {
		super(viewer);
		this.owner = owner;

	}

	/**
	 * Opens the panel's type editor as a side effect and returns null, so JFace activates no
	 * in-place cell editor and getValue and setValue never carry a value.
	 */
	@Override
	protected CellEditor getCellEditor(Object element) {
		owner.openTypeEditor();
		return null;
	}

	/**
	 * Only field changes are editable, and never the _id field or read-only ones.
	 */
	@Override
	protected boolean canEdit(Object element) {
		if(! (element instanceof FieldChange)) return false;
		if(((FieldChange)element).getFieldName().equals("_id")) return false;
		if(((FieldChange)element).isReadOnly()) return false;
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		return;
	}

}
