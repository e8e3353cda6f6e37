package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Takes over the scope chosen in the edit dialog.
 */
class ScopeSelectionListener extends SelectionAdapter {

	final ValueDialog owner;

	ScopeSelectionListener(ValueDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The owner reads the combo's selection itself, so the event's details are not used.
		owner.onScopeChanged();
	}
}
