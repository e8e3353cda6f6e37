/*
 * State descriptor for the open connections tree, at version 1 with type name OpenConnectionsTree.
 * Restoring creates an OpenConnectionsTreeView bound to this descriptor and the given kind.
 */
package app.eldanex.gui;

import java.util.Map;

public final class OpenConnectionsTreeDescriptor extends t3.utils.state.CompositeBase {

    public OpenConnectionsTreeDescriptor() {
    }

    /**
     * Passes saved values in the map to the base class.
     */
    public OpenConnectionsTreeDescriptor(final Map map) {
        super(map);
    }

    public OpenConnectionsTreeView createNode(final t3.utils.state.CompositeKind kind) {
        return new OpenConnectionsTreeView(this, kind);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "OpenConnectionsTree";
    }

    @Override
    public t3.utils.state.Restorable createRestorable(final t3.utils.state.CompositeKind kind) {
        return this.createNode(kind);
    }
}
