package t3.utils.gui.connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog with a group of options under the message, one of which is chosen (radio
 * buttons); the chosen one can be read after the dialog closed, whatever button closed it.
 */
class OptionMessageDialog extends CustomMessageDialog {

	private final String groupLabel;
	private final String[] optionLabels;
	private int checkboxState;

	/**
	 * @param groupLabel   the title of the option group
	 * @param optionLabels the options
	 * @param defaultState the option chosen at first
	 */
	OptionMessageDialog(Shell parentShell, String title, String message, int alertKind, String[] choices, int defaultIndex,
			String groupLabel, String[] optionLabels, int defaultState) {
		super(parentShell, title, null, message, alertKind, choices, defaultIndex);
		this.groupLabel = groupLabel;
		// Null labels become an empty array, so no option group is built.
		this.optionLabels = optionLabels == null ? new String[0] : optionLabels;
		// An index outside the options leaves every radio unselected at first, and it is reported
		// unchanged unless one is picked.
		this.checkboxState = defaultState;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		// Returning null adds no custom area under the message.
		if (optionLabels.length == 0) {
			return null;
		}
		Group group = new Group(parent, SWT.NONE);
		group.setText(groupLabel == null ? "" : groupLabel);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (int i = 0; i < optionLabels.length; i++) {
			// The lambda needs an effectively final copy of the loop index.
			int index = i;
			Button option = new Button(group, SWT.RADIO);
			option.setText(optionLabels[i]);
			option.setSelection(i == checkboxState);
			option.addListener(SWT.Selection, e -> {
				// A radio that is switched off also fires Selection. Only the one switched on
				// records its index.
				if (option.getSelection()) {
					checkboxState = index;
				}
			});
		}
		return group;
	}

	/** The index of the chosen option. */
	int getCheckboxState() {
		return checkboxState;
	}
}
