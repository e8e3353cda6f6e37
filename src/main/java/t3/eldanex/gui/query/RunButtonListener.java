/*
 * Selection listener that runs whatever callback the KeyHandlerHost holds at the moment of
 * selection, and does nothing while that callback is null.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunButtonListener extends SelectionAdapter {

    final KeyHandlerHost owner;

    RunButtonListener(KeyHandlerHost owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (owner.callback != null) {
            owner.callback.run();
        }
    }

}
