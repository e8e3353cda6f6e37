package t3.utils.swt;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A cascade entry of a menu: the item shown in the parent menu and the submenu it opens.
 */
public final class MenuEntry {

	/**
	 * Final fields, but the widgets they hold can still be disposed. Check them before use.
	 */
	public final MenuItem item;
	public final Menu menu;

	public MenuEntry(MenuItem item, Menu menu) {
		this.item = item;
		this.menu = menu;
	}
}
