/*
 * Adapts a Runnable to an SWT selection listener so that each widget selection runs the stored
 * action once.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {
	final MenuItemBuilder owner;
	final Runnable action;

	RunnableSelectionListener(MenuItemBuilder owner, Runnable action) {
		this.owner = owner;
		this.action = action;
	}

	@Override
	public void widgetSelected(SelectionEvent arg0) {
		this.action.run();
	}
}
