/*
 * A five-column row of a radio, a number field, a minutes/hours choice and a "now" button that
 * together hold a repeat interval. load fills the row from a schedule, and intervalMinutes reads
 * it back as minutes. updateControls greys out the field and choice while the radio is off, then
 * runs the callback the dialog passed in. Every edit of the number goes through updateControls.
 */
package t3.tasks.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.tasks.TaskSchedule;

/**
 * The "repeat every N minutes / hours" part of the schedule dialog.
 */
class RepeatIntervalComposite extends Composite {

    final Button enableButton;
    final Text limitText;
    final Combo periodCombo;
    final Button nowButton;
    /** The dialog's OK button, disabled while the entry is incomplete. */
    Button okButton;
    private final Runnable onChange;

    RepeatIntervalComposite(Composite parent, Runnable onChange) {
        super(parent, SWT.NONE);
        this.onChange = onChange;
        setLayout(new GridLayout(5, false));
        enableButton = new Button(this, SWT.RADIO);
        enableButton.setText("Repeat every");
        limitText = new Text(this, SWT.BORDER);
        limitText.setLayoutData(new GridData(60, SWT.DEFAULT));
        periodCombo = new Combo(this, SWT.READ_ONLY);
        periodCombo.setItems("minutes", "hours");
        // Index 1 is "hours", so a new row counts in hours until load runs or the user picks
        // minutes.
        periodCombo.select(1);
        new Label(this, SWT.NONE).setText("starting");
        nowButton = new Button(this, SWT.PUSH);
        nowButton.setText("now");
        enableButton.addSelectionListener(new RefreshListener(this));
        periodCombo.addSelectionListener(new ScheduleHourListener(this, periodCombo, limitText, enableButton));
        limitText.addModifyListener(e -> updateControls());
    }

    void setEditAction(t3.tasks.EditAction action) {
        // The "now" button has no listener until this is called, and each call adds one more.
        nowButton.addSelectionListener(new ActionRefreshListener(this, action));
    }

    void load(TaskSchedule schedule) {
        boolean interval = schedule.getMode() == TaskSchedule.Mode.INTERVAL;
        enableButton.setSelection(interval);
        int minutes = schedule.getIntervalMinutes();
        // Whole hours are shown in hours: 120 minutes gives "2" with hours, 90 gives "90" with
        // minutes, and 0 gives "0" with hours.
        boolean hours = minutes % 60 == 0;
        periodCombo.select(hours ? 1 : 0);
        limitText.setText(String.valueOf(hours ? minutes / 60 : minutes));
    }

    /** The interval in minutes, or -1 when the text is not a positive number. */
    int intervalMinutes() {
        try {
            int n = Integer.parseInt(limitText.getText().trim());
            // With hours selected, "3" gives 180 minutes. "0" or a negative number gives -1, and
            // so does text that is not an integer, through the catch below.
            return n < 1 ? -1 : periodCombo.getSelectionIndex() == 1 ? n * 60 : n;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Enables the inputs of the entry as its radio is set, and tells the dialog. */
    void updateControls() {
        boolean on = enableButton.getSelection();
        limitText.setEnabled(on);
        periodCombo.setEnabled(on);
        onChange.run();
    }
}
