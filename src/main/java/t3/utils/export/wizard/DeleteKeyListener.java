/*
 * Runs the owning list's delete action when a key press carries the DEL character; every other key
 * is ignored.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class DeleteKeyListener extends KeyAdapter {

    final DeletableSourceList owner;

    DeleteKeyListener(DeletableSourceList o) {
        owner = o;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.character == SWT.DEL) {
            owner.deleteAction.run();
        }
    }

}
