package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Lists the roles again for the chosen filter.
 */
class FilterSelectionListener extends SelectionAdapter {

	final RolesTab tab;

	FilterSelectionListener(RolesTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// The event is ignored. The tab reads the chosen filter when it refreshes.
		tab.refresh();
	}
}
