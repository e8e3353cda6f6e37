/*
 * Publishes a view definition change by finding the ViewTab open for the request's connection,
 * database and view name, then refreshing it; nothing happens if no such tab is open.
 */
package app.eldanex.gui;

import org.apache.commons.math3.util.Pair;

import t3.eldanex.gui.tabs.TabCreator;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.swt.tabs.TabItem;

/** Tells the open tabs that something they show has changed. */
final class GuiEvents {

	private GuiEvents() {
	}

	static void publish(ViewReportRequest request, EventType type) {
		if (type == EventType.VIEW_DEFINITION_CHANGED) {
			Pair<TabItem, ViewTab> open = TabCreator.findTab(AppWindow.getShell(), ViewTab.class,
					new ConnectionGroup(request.getConnection(), request.database(), request.getViewInfo().name, null));
			if (open != null) {
				open.getSecond().refresh();
			}
		}
	}
}
