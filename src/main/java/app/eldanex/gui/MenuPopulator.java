/*
 * Contract for a callback that fills an SWT Menu with items.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;

interface MenuPopulator {
	void populate(Menu menu);
}
