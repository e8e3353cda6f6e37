/*
 * Maps keys to FieldMaskingEditor actions: Shift+Enter commits all, plain Enter starts an edit
 * when editIndex is negative or else commits it, Escape cancels.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class KeyboardShortcutHandler extends KeyAdapter {
    final FieldMaskingEditor host;

    KeyboardShortcutHandler(FieldMaskingEditor disp) {
        host = disp;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // stateMask must equal SHIFT exactly, so Ctrl+Shift+Enter falls through to the plain Enter
        // branch.
        if (e.stateMask == SWT.SHIFT && e.keyCode == SWT.CR) {
            host.commitAll();
        }
        else if (e.keyCode == SWT.CR) {
            if (host.editIndex < 0) {
                host.startEdit();
            } else {
                host.commitEdit();
            }
        }
        else if (e.keyCode == SWT.ESC) {
            host.cancelEdit();
        }
    }
}
