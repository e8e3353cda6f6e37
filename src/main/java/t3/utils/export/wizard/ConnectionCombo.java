/*
 * Builds a read-only SWT combo over a snapshot of saved connections, taken once in the constructor
 * from either the SQL manager or the MongoDB manager, and maps combo indexes back to connection
 * ids.
 */
package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import t3.veltavio.model.SqlConnection;

/**
 * A drop-down of the saved MongoDB connections, or of the saved SQL connections.
 */
public class ConnectionCombo {

    private final Combo combo;
    /**
     * Kept in the same order as the combo's items, so a selection index is also an index into this
     * list.
     */
    private final List<ConnectionDescriptor> connections = new ArrayList<>();

    public ConnectionCombo(Composite parent, boolean sql) {
        combo = new Combo(parent, SWT.READ_ONLY);
        if (sql) {
            // Only the entries that are SqlConnection instances are kept.
            SqlConnectionManager.getInstance().getSqlConnectionList().stream().filter(c -> c instanceof SqlConnection)
                    .forEach(connections::add);
        } else {
            connections.addAll(MongoConnectionManager.getInstance().getConnections());
        }
        combo.setItems(connections.stream().map(ConnectionDescriptor::getDisplayName).toArray(String[]::new));
    }

    public Combo getControl() {
        return combo;
    }

    public UUID getSelectedId() {
        int index = combo.getSelectionIndex();
        // A selection index of -1 means nothing is chosen and gives null.
        return index < 0 ? null : connections.get(index).getId();
    }

    public void select(UUID id) {
        for (int i = 0; i < connections.size(); i++) {
            if (connections.get(i).getId().equals(id)) {
                combo.select(i);
                return;
            }
        }
        // An id that is not in the list, null included, clears the selection.
        combo.deselectAll();
    }
}
