/*
 * Connection tree used inside ConnectionSelectionDialog. The constructor passes the parent,
 * multi-select flag, style bits, selection listener and preselected connection straight to
 * ConnectionTreeBase and keeps a reference to the owning dialog. refresh only defers to the base
 * class.
 */
package t3.eldanex.gui.intellishell.script;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.ConnectionTreeBase;
import app.utils.connman.MongoServerConnection;

class ConnectionSelectionTree extends ConnectionTreeBase {

    final ConnectionSelectionDialog dialog;
    ConnectionSelectionTree(ConnectionSelectionDialog dialog, Composite parent, boolean multiSelect,
                                   int SWTstyle, Consumer selectionListener,
                                   MongoServerConnection preselectedConnection) {
        super(parent, multiSelect, SWTstyle, selectionListener, preselectedConnection);
        this.dialog = dialog;
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
