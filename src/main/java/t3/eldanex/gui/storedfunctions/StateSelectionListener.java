/*
 * Forwards a selection on its editor tab to that tab's owner through tabSelected, passing the tab
 * itself so the owner knows which tab was chosen.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StateSelectionListener extends SelectionAdapter {

    final FunctionEditorTab tracker;

    StateSelectionListener(FunctionEditorTab tab) {
        tracker = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        super.widgetSelected(selectionEvent);
        tracker.owner.tabSelected(tracker);
    }
}
