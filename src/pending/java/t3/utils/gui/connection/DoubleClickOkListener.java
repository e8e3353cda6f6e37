/*
 * Double-clicking confirms the SelectionDialog through okPressed, but only when its list control
 * has a non-null, non-empty selection, so a double-click with nothing selected does nothing.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

@SuppressWarnings({ "unchecked", "rawtypes" })
	class DoubleClickOkListener extends MouseAdapter {
		
		final SelectionDialog dialog;
		
		DoubleClickOkListener(SelectionDialog selectionDialog) {
			
			dialog = selectionDialog;
		}
		
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			
			if (dialog.listControl.getSelection() != null && dialog.listControl.getSelection().length != 0)
				dialog.okPressed();
		}
	}
