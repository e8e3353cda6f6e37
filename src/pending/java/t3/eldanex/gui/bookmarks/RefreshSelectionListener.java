/*
 * Selection listener that calls the owner's restoreTaskBar whenever the widget is selected,
 * ignoring the event's details.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter
{
	final ConnectionCapabilities owner;

	RefreshSelectionListener(ConnectionCapabilities owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.restoreTaskBar();
	}
}
