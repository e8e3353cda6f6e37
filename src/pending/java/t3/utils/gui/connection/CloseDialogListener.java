/*
 * Reports the close of an AboutDialog2 through reportClose at most once, guarded by the dialog's
 * reported flag, and then closes the dialog on every selection.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseDialogListener extends SelectionAdapter {
    final AboutDialog2 dialog;

    CloseDialogListener(AboutDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!dialog.reported) {
            dialog.reportClose();
            // The flag is set after reporting, so later selections skip the report.
            dialog.reported = true;
        }
        dialog.close();
    }
}
