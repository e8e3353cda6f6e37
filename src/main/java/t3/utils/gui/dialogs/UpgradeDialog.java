package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shown once after the application was updated to a new version.
 */
public class UpgradeDialog extends MessageDialog {

	/**
	 * One OK button, which is also the default (index 0); there is no title image.
	 */
	public UpgradeDialog(Shell parent) {
		super(parent, "Update Complete", null,
				"The application has been updated. Your connections, queries and settings have been kept.\n\n"
						+ "See Help > What's New for the changes in this version.",
				INFORMATION, 0, IDialogConstants.OK_LABEL);
	}
}
