/*
 * Label provider for connection list cells. It greys out the descriptors that the model's
 * needsAttention flags, puts the user-auth icon on descriptors with user authentication and shows
 * their display name. Anything that is not a ConnectionDescriptor gets empty text and the
 * inherited color and image.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Colors the entries of the connection list that the model flags and marks
 * user-authenticated connections with an icon.
 */
class AuthAwareLabelProvider extends ColumnLabelProvider {

    final ConnectionTreeModel authChecker;

    AuthAwareLabelProvider(ConnectionTreeModel authChecker) {
        this.authChecker = authChecker;
    }

    @Override
    public Color getForeground(Object element) {
        if (element instanceof ConnectionDescriptor) {
            ConnectionDescriptor connection = (ConnectionDescriptor) element;

            // Display.getCurrent() is only non-null on the SWT UI thread, where JFace calls label
            // providers.
            return authChecker.needsAttention(connection) ? Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY) : super.getForeground(element);
        }

        return super.getForeground(element);
    }

    @Override
    public Image getImage(Object element) {
        if (!(element instanceof ConnectionDescriptor))
            return super.getImage(element);

        if (((ConnectionDescriptor) element).isUserAuth())
            return IconRegistry.getImage(IconKey.UserAuth);

        return super.getImage(element);
    }

    @Override
    public String getText(Object element) {
        // Non-descriptor elements show no text instead of the inherited toString text.
        if (!(element instanceof ConnectionDescriptor))
            return "";

        return ((ConnectionDescriptor) element).getDisplayName();
    }

}
