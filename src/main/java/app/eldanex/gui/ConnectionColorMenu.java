/*
 * Builds the color submenu for selected connections and applies the picked color to them. The
 * holder class creates one instance on the first getInstance call, and that instance keeps the
 * AppWindow instance from that moment. addColorMenu passes two callbacks to the shared color
 * items: one reads the color to show as current, and the other writes the chosen color and
 * refreshes the views.
 */
package app.eldanex.gui;

import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Menu;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.logging.TelemetryReporter;
import t3.utils.connlist.ColorableItem;
import t3.utils.swt.ColorMenus;

public class ConnectionColorMenu
{
	private final AppWindow appWindow;

	private static class SingletonHolder
	{
		private static final ConnectionColorMenu instance	= new ConnectionColorMenu();
	}

	ConnectionColorMenu() {
		this.appWindow = AppWindow.getInstance();
	}

	public static ConnectionColorMenu getInstance() {
		return SingletonHolder.instance;
	}

	void addColorMenu(Menu menu, Set selection, Object[] connections) {
		if(PermissionChecker.isEnabled(Feature.CONNECTION_COLORING)) {
			if(!selection.isEmpty()) {
				ColorMenus.addColorItems(menu,
						(cc) -> applyColor(menu, connections, cc),
						() -> getCurrentColor(connections),
						"Same as parent");
			}
		}
	}

	private Color getCurrentColor(Object[] connections) {
		Color color = null;
		// A color is read only for exactly one connection, and it comes from the first selected
		// tree item, not from the array. With zero or several connections, or a null color, the
		// tree's foreground is shown.
		if(connections.length == 1) {
			color = ((ColorableItem) appWindow.getTreeView().getSelectedItems()[0].getData()).getColor();
		}
		if(color == null) {
			color = appWindow.getTreeView().getTree().getForeground();
		}
		return color;
	}

	private void applyColor(Menu menu, Object[] connections, Color cc) {
		if(!PermissionChecker.checkEnabled(menu.getShell(), Feature.CONNECTION_COLORING)) {
			return;
		}
		TelemetryReporter.INSTANCE.logColorCodeConnection();

		for(Object ci : connections) {
			((ColorableItem) ci).setColor(cc);
		}
		// Refresh the tree, save preferences, refresh tabs and redo the layout so the new color
		// shows everywhere.
		appWindow.getTreeView().getTreeViewer().refresh();
		appWindow.syncPreferences();
		appWindow.refreshTabs();
		appWindow.getLayoutManager().updateLayout();
	}
}
