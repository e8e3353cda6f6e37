/*
 * On each selection of its widget, calls moveChosenDown on the FieldChooserDialog passed in; the
 * event details are not read.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

@SuppressWarnings({ "unchecked", "rawtypes" })
class CancelSelectionHandler extends SelectionAdapter {
	
		final FieldChooserDialog dialog;
		
		CancelSelectionHandler(FieldChooserDialog fieldChooserDialog) {
			dialog = fieldChooserDialog;
		}
		
		@Override
		public void widgetSelected(SelectionEvent event) {
			dialog.moveChosenDown();
		}
}
