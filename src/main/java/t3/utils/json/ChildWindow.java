package t3.utils.json;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * A window a result view opens for one of its documents. It stays open beside its view and moves
 * to the shell of the view's tab when that tab becomes active.
 */
public abstract class ChildWindow extends Window {

	protected ChildWindow(Shell parentShell) {
		super(parentShell);
		// Modeless and resizable, so the window stays usable beside its view.
		setShellStyle(getShellStyle() | org.eclipse.swt.SWT.MODELESS | org.eclipse.swt.SWT.RESIZE);
		// open() returns at once instead of running an event loop until the window closes.
		setBlockOnOpen(false);
	}

	/** Makes the given shell this window's parent, keeping the window where it is. */
	public void reparent(Shell shell) {
		Shell own = getShell();
		// Does nothing while either shell is missing or disposed, or when the shell is already the
		// parent.
		if (own == null || own.isDisposed() || shell == null || shell.isDisposed() || own.getParent() == shell) {
			return;
		}
		setParentShell(shell);
	}

	public boolean isOpen() {
		Shell own = getShell();
		return own != null && !own.isDisposed();
	}
}
