/*
 * Selection listener that runs the SelectionOwner's callback on each selection. It reads the field
 * when the event arrives and skips the call while the field is null.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {

    final SelectionOwner owner;

    RunnableSelectionListener(SelectionOwner owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (owner.callback != null) {
            owner.callback.run();
        }
    }

}
