package t3.eldanex.gui.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The query builder's Hide button.
 */
class HideButtonListener extends SelectionAdapter {

	final CopyContext panel;

	HideButtonListener(CopyContext panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The hide action is optional; without one the button does nothing.
		if (panel.hideQueryBuilder != null) {
			panel.hideQueryBuilder.run();
		}
	}
}
