package t3.eldanex.gui.roles;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;

/** Opening (double-clicking) a role edits it, or views a built-in one. */
class TableOpenListener implements IOpenListener {

	final RolesTab tab;

	TableOpenListener(RolesTab tab) {
		this.tab = tab;
	}

	@Override
	public void open(OpenEvent event) {
		// Does the same as the Edit button; the tab decides between editing and viewing.
		tab.editRole();
	}
}
