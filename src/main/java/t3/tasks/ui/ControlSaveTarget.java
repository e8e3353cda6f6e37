/*
 * Shows remote-save errors, OK/Cancel confirmations and results through MessageDialogs, each
 * parented to the wrapped control's shell and given the same "Save on Remote Server" text.
 */
package t3.tasks.ui;

import org.eclipse.swt.widgets.Control;

import t3.utils.gui.connection.MessageDialogs;

class ControlSaveTarget implements RemoteSaveTarget {
    // required for message dialogs
    final Control control;

    ControlSaveTarget(Control control) {
        this.control = control;
    }

    @Override
    public void showMessage(String title) {
        // The shell is looked up on each call, so the control must not be disposed when a message
        // is shown.
        MessageDialogs.showErrorDialog(control.getShell(), "Save on Remote Server", title);
    }

    @Override
    public boolean confirmSend(String title) {
        return MessageDialogs.confirmOkCancel(control.getShell(), "Save on Remote Server", title);
    }

    @Override
    public void displayResult(String result) {
        MessageDialogs.showInfo(control.getShell(), "Save on Remote Server", result);
    }
}
