/*
 * Label provider for the connection list. It greys out the descriptors that the model's
 * needsAttention flags and shows each entry's label built with getLabel(false). Non-descriptors
 * get empty text.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Colors the entries of the connection list that the model flags and shows
 * their labels.
 */
class ConnectionTextLabelProvider extends ColumnLabelProvider {

    final ConnectionTreeModel authChecker;

    ConnectionTextLabelProvider(ConnectionTreeModel authChecker) {
        this.authChecker = authChecker;
    }

    @Override
    public Color getForeground(Object element) {
        if (element instanceof ConnectionDescriptor) {
            ConnectionDescriptor dataStore = (ConnectionDescriptor) element;

            return authChecker.needsAttention(dataStore) ? Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY) : super.getForeground(element);
        }

        return super.getForeground(element);
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof ConnectionDescriptor))
            return "";

        // Settings and plain descriptors both use the same getLabel(false) call, once through the
        // ConnectionSettings type and once through the descriptor type.
        if (element instanceof ConnectionSettings)
            return ((ConnectionSettings) element).getLabel(false);
    
        return ((ConnectionDescriptor) element).getLabel(false);
    }

}
