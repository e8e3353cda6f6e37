package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.dialogs.SavePromptDialog;

/**
 * File > Save file as: saves the active tab of the menu bar's tabs to a file the user picks.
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
		SavePromptDialog.saveFileAs(owner.connection.getActiveTabContent());
	}

}
