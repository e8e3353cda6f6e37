package t3.utils.gui.osx;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the macOS application menu: About and Preferences run the given actions, Quit goes through
 * the quit listener (which may veto it by clearing event.doit).
 */
public class CocoaUIEnhancer {

	private final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	public void hookApplicationMenu(Display display, Listener quitListener, IAction aboutAction, IAction preferencesAction) {
		// Added before the menu check, so a quit is still routed through the listener when there
		// is no system menu.
		display.addListener(SWT.Close, quitListener);
		Menu systemMenu = display.getSystemMenu();
		// Displays without an application menu stop here, with only the Close listener hooked.
		if (systemMenu == null) {
			return;
		}
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_ABOUT -> {
				item.setText("About " + appName);
				item.addListener(SWT.Selection, e -> aboutAction.run());
			}
			case SWT.ID_PREFERENCES -> item.addListener(SWT.Selection, e -> preferencesAction.run());
			// Quit only gets its text here; the quit itself goes to the Close listener above.
			case SWT.ID_QUIT -> item.setText("Quit " + appName);
			default -> {
			}
			}
		}
	}
}
