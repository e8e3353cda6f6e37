/*
 * Runs the target page's secondary action whenever a selection event fires on the widget this
 * listener is attached to.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TargetSelectionListener extends SelectionAdapter {

    final TargetPage page;

    TargetSelectionListener(TargetPage p) {
        page = p;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        page.runSecondaryAction();
    }

}
