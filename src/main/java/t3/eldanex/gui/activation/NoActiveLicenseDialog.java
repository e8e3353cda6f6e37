/*
 * Shows a license message panel with a single Close button, centered over the parent shell. The
 * panel's start-trial action closes the dialog with RETURN_CODE_DISMISS, which callers can tell
 * apart from the cancel code the Close button produces.
 */
package t3.eldanex.gui.activation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NoActiveLicenseDialog extends TrayDialog {

    /**
     * The value 2 differs from Window.OK (0) and Window.CANCEL (1), which the Close button yields
     * through CANCEL_ID.
     */
    public static final int RETURN_CODE_DISMISS = 2;

    public NoActiveLicenseDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("No active license");
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Runnable onStartTrialRequest = () -> {
            setReturnCode(RETURN_CODE_DISMISS);
            close();
        };

        LicenseMessagePanel panel = new LicenseMessagePanel("");

        return panel.createPanel(parent, onStartTrialRequest);
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // Sets the initially computed size as the minimum, so the user can enlarge the dialog but
        // not shrink it.
        getShell().setMinimumSize(getShell().getSize());
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Shell parentShell = getParentShell();
        Rectangle parentSize = parentShell.getBounds();
        // Example: a parent at x 100 with width 800 and a dialog 400 wide give (800 − 400) / 2 +
        // 100 = 300.
        int locationX = (parentSize.width - initialSize.x) / 2 + parentSize.x;
        int locationY = (parentSize.height - initialSize.y) / 2 + parentSize.y;
        return new Point(locationX, locationY);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
    }
}
