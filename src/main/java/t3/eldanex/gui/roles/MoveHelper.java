package t3.eldanex.gui.roles;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/** When the roles table gets the focus, the tab's buttons follow its selection. */
class MoveHelper extends FocusAdapter {

	final RolesTab tab;

	MoveHelper(RolesTab tab) {
		this.tab = tab;
	}

	@Override
	public void focusGained(FocusEvent event) {
		// The buttons are checked again whenever focus returns to the table.
		tab.updateButtons();
	}
}
