package t3.utils.gui.panels;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A preferences dialog, of which the launcher keeps one open at a time.
 */
public abstract class PreferenceDialog extends Dialog {

    protected PreferenceDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected boolean isResizable() {
        // The dialog's panes grab the extra space when the user enlarges it.
        return true;
    }
}
