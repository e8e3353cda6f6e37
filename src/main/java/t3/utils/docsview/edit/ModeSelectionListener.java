package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Switches the edit dialog between "Force" (the value editor is used) and "Convert" (the fallback
 * editor is used).
 */
class ModeSelectionListener extends SelectionAdapter {

	final EditValueDialog owner;
	final boolean convert;

	/**
	 * Each instance carries the mode it selects, so each mode choice gets its own listener.
	 */
	ModeSelectionListener(EditValueDialog owner, boolean convert) {
		this.owner = owner;
		this.convert = convert;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.setConvertMode(convert);
	}
}
