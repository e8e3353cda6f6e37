/*
 * Selection listener that asks the editor to copy its script through copyScript each time the
 * control is selected.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearResultsListener extends SelectionAdapter {

    final AggregationEditor owner;

    ClearResultsListener(AggregationEditor owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.copyScript();
    }

}
