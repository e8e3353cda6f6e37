/*
 * Reacts to the schedule option: when its button is selected, it enables the start date, clears
 * the manual option and disables the cron text, preset, end date and time widgets, then notifies
 * and applies the dialog's changes.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Text;

class ScheduleToggleListener extends SelectionAdapter {
	final Button scheduledButton;
	final DateTime startDate;
	final Button manualButton;
	final Text cronText;
	final Combo presetCombo;
	final DateTime endDate;
	final DateTime timeField;
	final Runnable onChange;
	final TaskListView dialog;
	
	ScheduleToggleListener(TaskListView dialog, Button scheduledButton, DateTime startDate, Button manualButton, Text cronText, Combo presetCombo, DateTime endDate, DateTime timeField, Runnable onChange) {
		this.dialog = dialog;
		this.scheduledButton = scheduledButton;
		this.startDate = startDate;
		this.manualButton = manualButton;
		this.cronText = cronText;
		this.presetCombo = presetCombo;
		this.endDate = endDate;
		this.timeField = timeField;
		this.onChange = onChange;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The event can arrive while scheduledButton is unselected; then no widget state changes
		// here.
		if (scheduledButton.getSelection()) {
		    startDate.setEnabled(true);
		    manualButton.setSelection(false);
		    // The cron text gets both setEditable(false) and setEnabled(false).
		    cronText.setEditable(false);
		    cronText.setEnabled(false);
		    presetCombo.setEnabled(false);
		    endDate.setEnabled(false);
		    timeField.setEnabled(false);
		}
		// Runs on every event, selected or not: onChange first, then applyChanges.
		onChange.run();
		dialog.applyChanges();
	}
}
