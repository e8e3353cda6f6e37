package t3.utils.gui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * A wizard that can put its own controls at the left of the dialog's button bar and rename the
 * Next button; shown by {@link AppWizardDialog}.
 */
public abstract class BaseWizard extends Wizard {

	/**
	 * Fills the area at the left of the button bar; nothing by default.
	 */
	public void createButtonArea(Composite parent) {
	}

	/**
	 * The label of the Next button.
	 */
	public String getNextLabel() {
		// The default is the standard JFace Next label; subclasses override it to rename the
		// button.
		return IDialogConstants.NEXT_LABEL;
	}
}
