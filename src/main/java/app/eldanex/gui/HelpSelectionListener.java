package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.ToolId;
import t3.utils.logging.TelemetryReporter;

/**
 * The toolbar's Help drop-down: shows the feedback and support chat menu below the item.
 */
class HelpSelectionListener extends SelectionAdapter {
	final ToolItem toolItem;

	HelpSelectionListener(ToolItem toolItem) {
		this.toolItem = toolItem;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The tooltip is hidden first so it does not overlap the menu.
		GlobalToolBar.hideTooltip();
		// The click is logged under the Help tool's id before the menu opens.
		TelemetryReporter.INSTANCE.logClickOnToolbarIcon(ToolId.HELP.getId());
		GlobalToolBar.showSupportMenu(toolItem);
	}
}
