/*
 * Selection listener that flips the panel's chartsVisible flag, refreshes the charts and then
 * saves the panel's state.
 */
package t3.eldanex.gui.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ServerStatusToggleListener extends SelectionAdapter {
	final ServerStatusPanel panel;

	ServerStatusToggleListener(ServerStatusPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		panel.chartsVisible.set(!panel.chartsVisible.get());
		panel.refreshCharts();
		panel.saveState();
	}
}
