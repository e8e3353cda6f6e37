/*
 * Callbacks a remote save uses to show errors, confirm a send and display a successful result;
 * forControl binds one to a control.
 */
package t3.tasks.ui;

import org.eclipse.swt.widgets.Control;

interface RemoteSaveTarget
{
    String REMOTE_SAVE_LABEL = "Save on Remote Server";

    void showMessage( String message);

    /**
     * Receives the descriptor's summary of the processed content; returning false stops the send.
     */
    boolean confirmSend( String subjectName);

    void displayResult( String message);

    static RemoteSaveTarget forControl( Control control)
    {
        return new ControlSaveTarget( control);
    }
}
