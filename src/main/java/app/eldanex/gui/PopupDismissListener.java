package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Mouse listener for {@link InfoPopup}: hides the popup and disposes it shortly after.
 *
 */
class PopupDismissListener extends MouseAdapter {

	
	
	/**
	 * non-Javadoc - See {@link MouseAdapter#mouseDown(MouseEvent)}
	 */
	public void mouseDown(final MouseEvent e) {
		// Returns early when the popup is already disposed, so repeated clicks do nothing.
		if ((popupOwner.shell.isDisposed())) return;
		// The popup is hidden at once and disposed 100 ms later on the parent display, so the
		// dispose does not run inside the popup's own mouse event.
		popupOwner.shell.setVisible(false);
		parentShell.getDisplay().timerExec(100, popupOwner.shell::dispose);
	}

	/**
	 * {@link InfoPopup} that owns this listener
	 */
	final InfoPopup popupOwner;
	
	/**
	 * main app shell <em>not</em> {@link InfoPopup#shell}
	 */
	final Shell parentShell;
	
	
	/**
	 * Sole constructor.
	 * 
	 * @param popup {@link InfoPopup} that owns this listener
	 * @param pShell main app shell
	 */
	PopupDismissListener(
			InfoPopup popup, 
			Shell pShell) {
		super();
		this.popupOwner = popup;
		this.parentShell = pShell;
	}

}
