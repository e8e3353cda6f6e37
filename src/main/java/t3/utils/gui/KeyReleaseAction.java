/*
 * Adapts a Runnable to SWT key events: every key release on the control this adapter is added to
 * runs the action, whatever key was released.
 */
package t3.utils.gui;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

import t3.eldanex.gui.chatGPT.context.ComposeDependencies;

class KeyReleaseAction extends KeyAdapter {

	final Runnable action;

	final ComposeDependencies dependencies;

	KeyReleaseAction(ComposeDependencies dependencies, Runnable action) {

		this.dependencies = dependencies;
		this.action = action;
	}

	@Override
	public void keyReleased(KeyEvent e) {

		action.run();
	}
}
