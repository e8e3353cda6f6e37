/*
 * Key listener that calls the owner's okPressed when Enter is pressed, from either the main key
 * (code 13, carriage return) or the keypad.
 */
package app.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class ResponseHandle extends KeyAdapter {
    final DialogHost owner;

    ResponseHandle(DialogHost dialog) {
        owner = dialog;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.keyCode == 13 ||
                e.keyCode == SWT.KEYPAD_CR) {
            owner.okPressed();
        }
    }
}
