/*
 * On a toolbar icon click it hides the global toolbar tooltip, reports the click with the item's
 * provider id to telemetry, and then runs the item's action, in that order.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.logging.TelemetryReporter;

class ToolbarIconClickListener extends SelectionAdapter {
    final ToolbarItem item;

    ToolbarIconClickListener(ToolbarItem tools) {
        this.item = tools;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolBar.hideTooltip();
        TelemetryReporter.INSTANCE.logClickOnToolbarIcon(this.item.getProvider().getId());
        this.item.getAction().run();
    }
}
