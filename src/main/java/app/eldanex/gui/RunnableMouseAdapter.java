/*
 * Runs the supplied Runnable on every mouse-button press and ignores the event details; mouse-up
 * and double-click do nothing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class RunnableMouseAdapter extends MouseAdapter {
	final Runnable action;
	final SourceTargetRow treeController;

	RunnableMouseAdapter(SourceTargetRow treeController, Runnable action) {
		this.treeController = treeController;
		this.action = action;
	}

	@Override
	public void mouseDown(MouseEvent me) {
		action.run();
	}
}
