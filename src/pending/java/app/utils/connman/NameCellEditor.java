/*
 * Cell editing support for a name column that reads and writes EditableRow.name. A new name is
 * accepted only when it is non-empty and differs from every row's current name.
 */
package app.utils.connman;

import java.util.List;

import org.eclipse.jface.viewers.TableViewer;

import t3.utils.swt.TextEditingSupport;

class NameCellEditor extends TextEditingSupport {

	final ConnectionTableModel connection2TableModel;

	NameCellEditor(ConnectionTableModel connection2TableModel, TableViewer tableViewer) {
		super(tableViewer);
		this.connection2TableModel = connection2TableModel;
	}

	@Override
	protected Object getValue(Object element) {
		// Elements that are not rows show empty text.
		if (!(element instanceof EditableRow r)) return "";
		return r.name;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof EditableRow e) {
			String newName = String.valueOf(value);
			// A rejected name leaves the row unchanged and shows no message. Because the edited
			// row is itself in rows, re-entering its own name counts as a duplicate. The
			// comparison is case-sensitive.
			if (isNameUnique(newName)) {
				e.name = newName;
				getViewer().update(element, null);
			}
		}
	}

	private boolean isNameUnique(String name) {
		if (name.isEmpty()) return false;
		for (EditableRow r : (List<EditableRow>) connection2TableModel.rows) {
			if (r.name.equals(name)) return false;
		}
		return true;
	}

}
