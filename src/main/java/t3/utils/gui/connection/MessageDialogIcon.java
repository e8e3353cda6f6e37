package t3.utils.gui.connection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

import app.utils.PlatformUtils;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Enum for the various icons supported by message dialogs
 */
public enum MessageDialogIcon {
    /**
     * @see SWT#ICON_ERROR
     */
    ERROR(MessageDialog.ERROR, SWT.ICON_ERROR),

    /**
     * @see SWT#ICON_WARNING
     */
    WARNING(MessageDialog.WARNING, SWT.ICON_WARNING),

    /**
     * @see SWT#ICON_INFORMATION
     */
    INFORMATION(MessageDialog.INFORMATION, SWT.ICON_INFORMATION);

    /**
     * id is the MessageDialog kind; imageID is the matching SWT icon constant.
     */
    public final int id;
    public final int imageID;

    private MessageDialogIcon(int id, int imageID) {
        this.id = id;
        this.imageID = imageID;
    }

    /**
     * Linux warnings use the bundled icon. All other cases return a Display system image, which
     * callers must not dispose.
     */
    Image getImage(Shell parentShell) {
        if (PlatformUtils.isLinux() && imageID == SWT.ICON_WARNING) {
            // On Linux the bundled warning icon is used instead of the system one
            return IconRegistry.getImage(IconKey.WarningBig);
        }
        return parentShell.getDisplay().getSystemImage(imageID);
    }
}
