/*
 * Selection listener that calls refresh() on the ActivatableTool given at construction whenever
 * its widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshAction extends SelectionAdapter {
    final ActivatableTool view;

    RefreshAction(ActivatableTool view) {
        this.view = view;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        view.refresh();
    }
}
