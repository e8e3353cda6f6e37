/*
 * Forwards any selection of the widget it is attached to into cancelEdit on the held
 * FieldMaskingEditor.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditCancelListener extends SelectionAdapter {
    final FieldMaskingEditor host;

    EditCancelListener(FieldMaskingEditor disp) {
        host = disp;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        host.cancelEdit();
    }
}
