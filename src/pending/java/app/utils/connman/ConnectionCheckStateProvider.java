package app.utils.connman;

import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Reports a row as checked exactly when the owning model's checkedItems contains it, and never
 * shows a row grayed.
 */
class ConnectionCheckStateProvider implements ICheckStateProvider {

    final ConnectionTreeModel owner;

    ConnectionCheckStateProvider(final ConnectionTreeModel owner) {
        this.owner = owner;
    }

    public boolean isChecked(final Object element) {
        return owner.checkedItems.contains(element);
    }

    public boolean isGrayed(final Object element) {
        return false;
    }
}
