package t3.utils.gui.connection;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog with any buttons, shown as given: the buttons keep the order of their labels
 * on every platform.
 */
class MultiButtonMessageDialog extends CustomMessageDialog {

	MultiButtonMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
	}

	@Override
	protected void createButtonsForButtonBar(org.eclipse.swt.widgets.Composite parent) {
		// Each button's id is its label's index, and the order is not rearranged. The default is
		// the button whose index matches getDefaultButtonIndex.
		String[] labels = getButtonLabels();
		for (int i = 0; i < labels.length; i++) {
			createButton(parent, i, labels[i], i == getDefaultButtonIndex());
		}
	}
}
