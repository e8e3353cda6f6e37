/*
 * Wizard dialog whose close ends the whole program once the activation wizard confirms leaving.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.activation.ActivationWizard;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.gui.wizard.DialogBounds;

class ExitOnCloseDialog extends AppWizardDialog {
	ExitOnCloseDialog(Shell parent, IWizard wizard, DialogBounds defaultBounds,
			boolean trim, boolean grabInput, boolean initializeBounds,
			ActivationWizard context) {
		super(parent, wizard, defaultBounds, trim, grabInput, initializeBounds);
		this.context = context;
	}

	@Override
	public boolean close() {
		// If confirmLeave() is false the dialog stays open, because close() returns false.
		if (context.confirmLeave()) {
			System.exit(0);
			return super.close();
		}
		return false;
	}
	
	private final ActivationWizard context;
}
