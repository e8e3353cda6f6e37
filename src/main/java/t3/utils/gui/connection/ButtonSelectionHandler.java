/*
 * On each selection of its widget, calls moveChosenUp on the FieldChooserDialog passed in; the
 * event details are not read.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

@SuppressWarnings({ "unchecked", "rawtypes" })
class ButtonSelectionHandler extends SelectionAdapter {

	final FieldChooserDialog dialog;

	ButtonSelectionHandler(FieldChooserDialog fieldChooserDialog) {
		this.dialog = fieldChooserDialog;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		dialog.moveChosenUp();
	}
}
