/*
 * Copies the dialog's user code to the clipboard when the copy tool item built by DeviceCodeDialog
 * is selected.
 */
package t3.common.oidc;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.ClipboardUtil;

class CopyCodeListener extends SelectionAdapter {
    final DeviceCodeDialog dialog;

    CopyCodeListener(DeviceCodeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        ClipboardUtil.copy(dialog.userCode);
    }
}
