/*
 * Runs the stored Runnable whenever the widget it is registered on is selected; the event itself
 * is ignored.
 */
package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplySelectionListener extends SelectionAdapter {

    final Runnable host;

    ApplySelectionListener(Runnable host) {
        this.host = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        host.run();
    }
}
