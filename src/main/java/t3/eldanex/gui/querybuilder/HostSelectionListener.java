/*
 * On a selection event, refreshes the panel of the QueryHost passed in at construction.
 */
package t3.eldanex.gui.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class HostSelectionListener extends SelectionAdapter {
    final QueryHost host;

    HostSelectionListener(QueryHost instance) {
        host = instance;
    }


    @Override
    public void widgetSelected(SelectionEvent pEvent) {
        host.panel.refresh();
    }

}
