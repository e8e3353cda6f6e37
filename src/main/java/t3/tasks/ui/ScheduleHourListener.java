/*
 * Reacts to a selection on the schedule controls by keeping the limit field consistent with the
 * chosen period and then guarding the OK button. When the second period entry is selected, a
 * numeric limit above 23 is cleared. The panel then refreshes its controls, and if scheduling is
 * enabled but the limit is empty or no period is chosen, the panel's OK button is disabled.
 */
package t3.tasks.ui;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.SwtUtils;

class ScheduleHourListener extends SelectionAdapter {

	final Combo periodCombo;
	final Text limitText;
	final Button enableButton;
	final RepeatIntervalComposite panel;


	ScheduleHourListener(RepeatIntervalComposite basicSetupPanel, Combo periodCombo, Text limitText, Button enableButton) {
		panel = basicSetupPanel;
		this.periodCombo = periodCombo;
		this.limitText = limitText;
		this.enableButton = enableButton;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (periodCombo.getSelectionIndex() == 1) {
			// values above 23 are cleared for the second period
			try {
				// Text that is not an integer throws NumberFormatException and is left unchanged;
				// for example "30" is cleared while "12" is kept.
				if (Integer.valueOf(limitText.getText()) > 23)
					limitText.setText("");
			} catch (NumberFormatException n) {
			}
		}
		// The OK check runs after this call, so within this handler its disabling is the last
		// change made to the button.
		panel.updateControls();
		if (enableButton.getSelection()
			&& (StringUtils.isEmpty(limitText.getText()) || periodCombo.getSelectionIndex() == -1)) {
			if (!SwtUtils.isDisposed(panel.okButton)) {
				panel.okButton.setEnabled(false);
			}
		}
	}
}
