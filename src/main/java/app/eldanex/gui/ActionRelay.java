/*
 * Relays the tree view's first selected item to the handler: the primary action attaches it, the
 * secondary detaches it, and a selection that is not a ColorableItem is ignored.
 */
package app.eldanex.gui;

import t3.utils.connlist.ColorableItem;

final class ActionRelay {

    private final OpenConnectionsTreeView source;
    private final TreeStateUpdater handler;

    ActionRelay(OpenConnectionsTreeView source, TreeStateUpdater handler) {
        this.source = source;
        this.handler = handler;
    }

    void dispatchPrimary() {
        // Only the first selected item is used, even when several are selected.
        Object selected = source.getFirstSelected();
        if (selected instanceof ColorableItem cc) {
            handler.attachSelection(cc);
        }
    }

    void dispatchSecondary() {
        Object selected = source.getFirstSelected();
        if (selected instanceof ColorableItem cc) {
            handler.detachSelection(cc);
        }
    }

    void noOp() {
    }
}
