package app.utils.docsview;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Brings an open child window of a panel to the front again after its tab became active.
 */
class WindowDisposeTask implements Runnable {

	final DocsPanel panel;
	final Window window;

	WindowDisposeTask(DocsPanel panel, Window window) {
		this.panel = panel;
		this.window = window;
	}

	@Override
	public void run() {
		Shell shell = window.getShell();
		// Runs later than it was scheduled, so the panel or shell may be gone or hidden by now;
		// any of these ends it.
		if (panel.isDisposed() || shell == null || shell.isDisposed() || !shell.isVisible()) {
			return;
		}
		// A null argument moves the shell to the top of the drawing order.
		shell.moveAbove(null);
	}
}
