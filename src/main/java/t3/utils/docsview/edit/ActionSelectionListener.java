/*
 * Adapts SWT widget selection to a Runnable: each selection runs the stored action and ignores the
 * event details.
 */
package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {

    final Runnable target;

    ActionSelectionListener(Runnable target) {
        this.target = target;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        target.run();
    }
}
