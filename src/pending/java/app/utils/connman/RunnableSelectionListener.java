/*
 * Selection handler that runs the Runnable it was built with every time the widget is selected.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {

	final Runnable callback;
	final CopyContext owner;

	RunnableSelectionListener(CopyContext owner, Runnable callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		callback.run();
	}
}
