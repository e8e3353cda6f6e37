package t3.utils.gui.connection;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * The "License Agreement" link of the About dialog: shows the dialog's License Agreement tab.
 */
class AboutLinkListener extends SelectionAdapter {

	final AboutDialog owner;

	AboutLinkListener(AboutDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Walks up to the nearest enclosing CTabFolder and selects its last tab, so the License
		// Agreement tab must stay last. With no folder nothing happens.
		for (Control c = (Control) e.widget; c != null; c = c.getParent()) {
			if (c instanceof CTabFolder tabs) {
				tabs.setSelection(tabs.getItemCount() - 1);
				return;
			}
		}
	}
}
