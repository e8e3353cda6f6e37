/*
 * Drag source adapter that keeps the tree view it drags from and, on drag start, runs the
 * superclass start and then fills the event's data at once.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceEvent;

class DragSourceItem extends app.utils.DragSourceAdapter {
    final OpenConnectionsTreeView source;

    DragSourceItem(OpenConnectionsTreeView source, String copyName, Supplier clipboardGetter) {
        super(copyName, clipboardGetter);
        this.source = source;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        super.dragStart(event);
        dragSetData(event);
    }
}
