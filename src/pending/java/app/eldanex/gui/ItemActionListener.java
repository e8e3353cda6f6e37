package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.dialogs.SavePromptDialog;

/**
 * Shows the save prompt for the menu bar's connection.
 *
 */
class ItemActionListener extends SelectionAdapter {


	/**
	 * the menu bar that owns this listener
	 */
	final ShellMenuBar owner;

	/**
	 * Sole constructor
	 * 
	 * @param nn the owning menu bar
	 */
	ItemActionListener(final ShellMenuBar nn) {
		owner = nn;
	}

	/**
	 * non-Javadoc - See {@link SelectionAdapter#widgetSelected(SelectionEvent)}
	 */
	@Override
	public void widgetSelected(final SelectionEvent e) {			
		// The owner's connection is read at selection time, not when the listener was built.
		SavePromptDialog.show(owner.connection);
	}

}
