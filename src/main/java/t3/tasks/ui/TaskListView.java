/*
 * Edits the schedule of one saved task in a dialog and writes control changes straight back into a
 * TaskSchedule, which getSchedule returns. createDialogArea builds the controls.
 * createButtonsForButtonBar then creates OK and Cancel, calls load to copy the schedule into the
 * controls, and calls refresh to validate it. Edits reach applyChanges, which reads every control
 * back into the schedule and calls refresh to update the next-run, last-result and error labels
 * and to enable OK. Closing with OK also renames the item when the name field changed.
 */
package t3.tasks.ui;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

import t3.model.DataItem;
import t3.tasks.LastRunRecord;
import t3.tasks.TaskRepository;
import t3.tasks.TaskSchedule;
import t3.tasks.TaskScheduler;

/**
 * The schedule dialog of a saved task: once at a date and time, daily, on weekdays, on days of the
 * month, every N minutes or hours, or by a cron expression; optionally until an end date.
 */
public class TaskListView extends Dialog {

    /**
     * Labels paired with five-field cron expressions. The preset combo lists the labels in this
     * order, and its selection index picks the expression copied into the cron text.
     */
    private static final String[][] PRESETS = { { "Every hour", "0 * * * *" }, { "Every day at midnight", "0 0 * * *" },
            { "Weekdays at 08:00", "0 8 * * 1-5" }, { "Every 15 minutes", "*/15 * * * *" }, { "First of the month at 01:00", "0 1 1 * *" } };

    private final DataItem item;
    /**
     * Never null: when no schedule is passed, a new TaskSchedule is created. The dialog edits this
     * object in place.
     */
    private final TaskSchedule schedule;

    Combo taskCombo;
    Combo sourceCombo;
    Text nameText;
    Button okButton;
    Button confirmButton;
    private Button enabledButton;
    private Button onceButton;
    private Button dailyButton;
    private Button weeklyButton;
    private Button monthlyButton;
    private Button cronButton;
    private DateTime startDate;
    private DateTime startTime;
    private DateTime timeField;
    private Button endButton;
    private DateTime endDate;
    private WeekdayBar weekdays;
    private PatternButtonBar monthDays;
    private RepeatIntervalComposite repeat;
    private Combo presetCombo;
    private Text cronText;
    private Label nextRunLabel;
    private Label lastResultLabel;
    private Label errorLabel;
    /**
     * The loadable tasks shown in the task combo, in combo order.
     */
    private List<DataItem> tasks;

    public TaskListView(Shell parent, DataItem item, TaskSchedule existing) {
        super(parent);
        this.item = item;
        this.schedule = existing != null ? existing : new TaskSchedule();
    }

    public TaskSchedule getSchedule() {
        return schedule;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Schedule Task");
    }

    private static Label label(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        return label;
    }

    private Button radio(Composite parent, String text) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.addSelectionListener(new UpdateSelectionListener(this));
        return button;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(3, false));

        label(area, "Task:");
        taskCombo = new Combo(area, SWT.READ_ONLY);
        taskCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // Only loadable tasks are listed. If the item is not among them, indexOf gives -1, which
        // SWT ignores, so nothing is selected.
        tasks = TaskRepository.getInstance().getTasks().stream().filter(DataItem::isLoadable).toList();
        taskCombo.setItems(tasks.stream().map(DataItem::getName).toArray(String[]::new));
        taskCombo.select(tasks.indexOf(item));
        // The combo only shows which task is scheduled; disabling it keeps the task from being
        // switched here.
        taskCombo.setEnabled(false);
        taskCombo.addSelectionListener(new RefreshSelectionListener(this));

        label(area, "Name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        nameText.setText(item.getName());
        nameText.addModifyListener(new NameFieldListener(this, nameText));

        enabledButton = new Button(area, SWT.CHECK);
        enabledButton.setText("Run this task on the schedule below");
        enabledButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        enabledButton.addSelectionListener(new UpdateSelectionListener(this));

        // Unlike the other mode radios, Once gets no UpdateSelectionListener here. Its
        // ScheduleToggleListener is added further down, after every control it is given exists.
        onceButton = new Button(area, SWT.RADIO);
        onceButton.setText("Once on");
        startDate = new DateTime(area, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
        startTime = new DateTime(area, SWT.TIME | SWT.SHORT | SWT.BORDER);

        dailyButton = radio(area, "Daily at");
        timeField = new DateTime(area, SWT.TIME | SWT.SHORT | SWT.BORDER);
        label(area, "(the time of daily, weekly and monthly runs)");

        weeklyButton = radio(area, "Weekly on");
        // The weekday and month-day bars call applyChanges themselves when a day is toggled.
        weekdays = new WeekdayBar(area, SWT.NONE, this::applyChanges);
        ((GridData) weekdays.getLayoutData()).horizontalSpan = 2;

        monthlyButton = radio(area, "Monthly on days");
        monthDays = new PatternButtonBar(area, SWT.NONE, this::applyChanges);
        ((GridData) monthDays.getLayoutData()).horizontalSpan = 2;

        // The interval has its own enable checkbox rather than a radio. applyChanges checks it
        // after Once, Daily, Weekly and Monthly but before Cron.
        repeat = new RepeatIntervalComposite(area, this::applyChanges);
        repeat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        repeat.enableButton.addSelectionListener(new UpdateSelectionListener(this));
        // Editing the interval resets the start date and time fields to now. SWT months are
        // zero-based, hence the minus one.
        repeat.setEditAction(() -> {
            LocalDateTime now = LocalDateTime.now();
            startDate.setDate(now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth());
            startTime.setTime(now.getHour(), now.getMinute(), 0);
        });

        cronButton = radio(area, "Cron");
        presetCombo = new Combo(area, SWT.READ_ONLY);
        for (String[] preset : PRESETS) {
            presetCombo.add(preset[0]);
        }
        // A chosen preset is written into the cron text, whose modify listener then stores it in
        // the schedule.
        presetCombo.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                cronText.setText(PRESETS[presetCombo.getSelectionIndex()][1]);
            }
        });
        cronText = new Text(area, SWT.BORDER);
        cronText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cronText.addModifyListener(e -> applyChanges());

        endButton = new Button(area, SWT.CHECK);
        endButton.setText("Until");
        endButton.addSelectionListener(new UpdateSelectionListener(this));
        endDate = new DateTime(area, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
        // An empty label fills the third grid column of the Until row.
        new Label(area, SWT.NONE);

        // The extra action enables the start time only while Once is selected.
        onceButton.addSelectionListener(new ScheduleToggleListener(this, onceButton, startDate, cronButton, cronText, presetCombo,
                endDate, timeField, () -> startTime.setEnabled(onceButton.getSelection())));

        nextRunLabel = new Label(area, SWT.NONE);
        nextRunLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        lastResultLabel = new Label(area, SWT.WRAP);
        lastResultLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Button clear = new Button(area, SWT.PUSH);
        clear.setText("Clear");
        clear.addSelectionListener(new ResetListener(this, new LastRunRecord(item)));
        errorLabel = new Label(area, SWT.WRAP);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        confirmButton = okButton;
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        okButton.addSelectionListener(new OkSelectionListener(this));
        // load and refresh run here, not in createDialogArea, because refresh returns early while
        // okButton is still null.
        load();
        refresh();
    }

    @Override
    protected void okPressed() {
        // OkSelectionListener closes the dialog once the schedule is valid.
    }

    @Override
    public void setReturnCode(int code) {
        super.setReturnCode(code);
    }

    /**
     * Copies the schedule into the controls. Day buttons carry their number as PatternKey text,
     * and the month bar's Last button matches day 0 in the schedule.
     */
    private void load() {
        enabledButton.setSelection(schedule.isEnabled());
        // getStart and getTime are used without a null check, so the schedule must carry both.
        LocalDateTime start = schedule.getStart();
        startDate.setDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        startTime.setTime(start.getHour(), start.getMinute(), 0);
        timeField.setTime(schedule.getTime().getHour(), schedule.getTime().getMinute(), 0);
        onceButton.setSelection(schedule.getMode() == TaskSchedule.Mode.ONCE);
        dailyButton.setSelection(schedule.getMode() == TaskSchedule.Mode.DAILY);
        weeklyButton.setSelection(schedule.getMode() == TaskSchedule.Mode.WEEKLY);
        monthlyButton.setSelection(schedule.getMode() == TaskSchedule.Mode.MONTHLY);
        cronButton.setSelection(schedule.getMode() == TaskSchedule.Mode.CRON);
        for (ToolItem day : (List<ToolItem>) weekdays.getItems()) {
            day.setSelection(schedule.getWeekdays().contains(Integer.parseInt((String) day.getData("PatternKey"))));
        }
        for (ToolItem day : monthDays.getItems()) {
            String key = (String) day.getData("PatternKey");
            day.setSelection(schedule.getMonthDays().contains(key.equals("Last") ? 0 : Integer.parseInt(key)));
        }
        endButton.setSelection(schedule.getEnd() != null);
        if (schedule.getEnd() != null) {
            endDate.setDate(schedule.getEnd().getYear(), schedule.getEnd().getMonthValue() - 1, schedule.getEnd().getDayOfMonth());
        }
        // Last, as their modify listeners read all the other controls back into the schedule.
        cronText.setText(schedule.getCron() == null ? "" : schedule.getCron());
        repeat.load(schedule);
    }

    /** Reads the controls into the schedule. */
    void applyChanges() {
        // Listeners can fire while createDialogArea is still building the controls. Until the
        // enable box, interval composite and cron text all exist, the call does nothing.
        if (enabledButton == null || repeat == null || cronText == null) {
            return;
        }
        schedule.setEnabled(enabledButton.getSelection());
        // SWT months are zero-based: a picker showing March returns 2, which is stored as month 3.
        schedule.setStart(LocalDateTime.of(startDate.getYear(), startDate.getMonth() + 1, startDate.getDay(), startTime.getHours(),
                startTime.getMinutes()));
        schedule.setTime(LocalTime.of(timeField.getHours(), timeField.getMinutes()));
        // The first selected option wins, in this order. If none is selected, the previous mode is
        // kept. The interval length is stored only when INTERVAL is chosen.
        if (onceButton.getSelection()) {
            schedule.setMode(TaskSchedule.Mode.ONCE);
        } else if (dailyButton.getSelection()) {
            schedule.setMode(TaskSchedule.Mode.DAILY);
        } else if (weeklyButton.getSelection()) {
            schedule.setMode(TaskSchedule.Mode.WEEKLY);
        } else if (monthlyButton.getSelection()) {
            schedule.setMode(TaskSchedule.Mode.MONTHLY);
        } else if (repeat.enableButton.getSelection()) {
            schedule.setMode(TaskSchedule.Mode.INTERVAL);
            schedule.setIntervalMinutes(repeat.intervalMinutes());
        } else if (cronButton.getSelection()) {
            schedule.setMode(TaskSchedule.Mode.CRON);
        }
        // The cron text and both day lists are stored whatever the mode, so they survive a switch
        // to another mode.
        schedule.setCron(cronText.getText().trim());
        // The days are rebuilt from the toggled buttons each time, so entries for days no longer
        // toggled are dropped.
        schedule.getWeekdays().clear();
        for (ToolItem day : (List<ToolItem>) weekdays.getItems()) {
            if (day.getSelection()) {
                schedule.getWeekdays().add(Integer.parseInt((String) day.getData("PatternKey")));
            }
        }
        schedule.getMonthDays().clear();
        for (ToolItem day : monthDays.getItems()) {
            if (day.getSelection()) {
                String key = (String) day.getData("PatternKey");
                // Last is stored as 0. For example, selecting 1, 15 and Last stores 1, 15 and 0.
                schedule.getMonthDays().add(key.equals("Last") ? 0 : Integer.parseInt(key));
            }
        }
        // With Until unchecked, the end is cleared to null.
        schedule.setEnd(endButton.getSelection() ? LocalDate.of(endDate.getYear(), endDate.getMonth() + 1, endDate.getDay()) : null);
        refresh();
    }

    /** Shows the next run and the last result, and enables OK when the schedule is usable. */
    void refresh() {
        // Nothing to update before createButtonsForButtonBar has created the OK button and the
        // labels exist.
        if (nextRunLabel == null || okButton == null) {
            return;
        }
        // Schedule errors take precedence; the missing-name message shows only when the schedule
        // itself validates.
        String error = schedule.validate();
        String name = nameText.getText().trim();
        if (error == null && name.isEmpty()) {
            error = "The task needs a name.";
        }
        errorLabel.setText(error == null ? "" : error);
        // The next run is computed only for a valid schedule, from the current time. A disabled
        // schedule is reported as not running whatever nextRun would give, and the T between date
        // and time is shown as a space.
        LocalDateTime next = error == null ? schedule.nextRun(LocalDateTime.now()) : null;
        nextRunLabel.setText(!schedule.isEnabled() ? "The task does not run by itself."
                : next == null ? "No run is due." : "Next run: " + next.toString().replace('T', ' ') + " (" + schedule.describe() + ")");
        String last = TaskScheduler.INSTANCE.getLastResult(item);
        lastResultLabel.setText("Last scheduled run: " + (last == null ? "none" : last));
        okButton.setEnabled(error == null);
        // Lays the container out again because error text of varying length can wrap onto more
        // lines.
        errorLabel.getParent().layout(true);
    }

    /**
     * Checks the untrimmed text with isBlank, so a name of only spaces counts as missing.
     */
    boolean isValid() {
        return schedule.validate() == null && !nameText.getText().isBlank();
    }

    @Override
    public boolean close() {
        // Renames only when the dialog ended with OK and the field is not disposed. The trimmed
        // name is compared, so added surrounding spaces alone are no change.
        if (getReturnCode() == OK && !nameText.isDisposed() && !nameText.getText().trim().equals(item.getName())) {
            item.setName(nameText.getText().trim());
        }
        return super.close();
    }
}
