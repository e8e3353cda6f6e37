package t3.utils.au;

import org.eclipse.swt.widgets.Menu;

/**
 * What a menu's owner does when the menu is about to show: fill it, and take the key accelerators
 * off its items (the owner's key bindings handle the keys).
 */
public interface MenuCallbacks {

	void prepareMenu(Menu menu);

	/**
	 * The items carry no accelerators, because the owner's key bindings handle the keys.
	 */
	void clearAccelerators(Menu menu);
}
