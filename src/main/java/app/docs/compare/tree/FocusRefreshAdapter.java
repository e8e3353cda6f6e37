/*
 * Focus listener that makes the panel activate its view each time the watched control gains focus;
 * the event is not inspected.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusRefreshAdapter extends FocusAdapter {

    final ComparisonPanel panel;


    FocusRefreshAdapter( ComparisonPanel panel ) {
        this.panel = panel;
    }


    @Override
    public void focusGained( FocusEvent event ) {
        panel.activateView();
    }

}
