/*
 * Closes the AboutDialog2 on selection without calling reportClose or changing its reported flag.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseListener extends SelectionAdapter {
    final AboutDialog2 dialog;

    CloseListener(AboutDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.close();
    }
}
