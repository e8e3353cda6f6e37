package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adapts a widget selection to an action handler; any selection copies its document.
 */
class CopyDocumentSelectionListener extends SelectionAdapter {
	CopyDocumentSelectionListener(ActionHandler action) {this.action = action;}

	final ActionHandler action;


	/**
	 * Default selection, such as Enter or a double click, is left to SelectionAdapter and does
	 * nothing.
	 */
	@Override public void widgetSelected(SelectionEvent evt) {
		action.copyDocument();
	}

}
