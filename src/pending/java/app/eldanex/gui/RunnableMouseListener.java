/*
 * Runs the given Runnable on each mouse press, keeping the SelectionHost it was created for in a
 * field.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class RunnableMouseListener extends MouseAdapter {

	final Runnable runnable;
	final SelectionHost owner;
	
	RunnableMouseListener(SelectionHost owner, Runnable runnable) {
		this.owner = owner;
		this.runnable = runnable;
	}

	@Override
	public void mouseDown(MouseEvent event) {
		runnable.run();
	}
}
