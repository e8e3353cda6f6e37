/*
 * Answers every widget selection by refreshing the held command handler; the event itself is not
 * inspected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CommandSelectionListener extends SelectionAdapter {
	CommandSelectionListener(DragHost owner, CommandHandler command) {
		this.owner = owner;
		this.command = command;
	}

	final DragHost owner;
	final CommandHandler command;


	@Override public void widgetSelected(SelectionEvent evt) {
		command.refresh();
	}

}
