package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.ToolId;
import t3.utils.logging.TelemetryReporter;

/**
 * The toolbar's Connect drop-down: the arrow lists the recent connections, the button opens the
 * Connection Manager.
 */
class ConnectSelectionListener extends SelectionAdapter {
	final ToolItem toolItem;

	ConnectSelectionListener(ToolItem toolItem) {
		this.toolItem = toolItem;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The tooltip is hidden before either branch runs.
		GlobalToolBar.hideTooltip();
		// SWT.ARROW in the detail means the drop-down arrow was clicked. Any other click is logged
		// as a toolbar click and opens the Connection Manager.
		if (e.detail == SWT.ARROW) {
			GlobalToolBar.showRecentConnections(toolItem);
		} else {
			TelemetryReporter.INSTANCE.logClickOnToolbarIcon(ToolId.CONNECT.getId());
			GlobalToolBar.appWindow.getMongoApp().setActive(true);
		}
	}
}
