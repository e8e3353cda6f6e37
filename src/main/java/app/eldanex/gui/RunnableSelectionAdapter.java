/*
 * On selection it runs the owning row's selectionAction, if one is set, and ignores the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionAdapter extends SelectionAdapter {
    final SourceTargetRow owner;

    RunnableSelectionAdapter(SourceTargetRow owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The action is read on each click, so it can be set or replaced after the listener is
        // attached.
        if (owner.selectionAction != null) {
            owner.selectionAction.run();
        }
    }
}
