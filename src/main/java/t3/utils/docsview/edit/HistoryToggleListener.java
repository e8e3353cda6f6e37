package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Takes over the choice to add the documents an edit changes to the collection history.
 */
class HistoryToggleListener extends SelectionAdapter {

	final Object owner;
	final Button button;

	HistoryToggleListener(Object owner, Button button) {
		this.owner = owner;
		this.button = button;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Owners other than an EditValueDialog are ignored. The checkbox state is read at the
		// moment of the click.
		if (owner instanceof EditValueDialog dialog) {
			dialog.setAddToHistory(button.getSelection());
		}
	}
}
