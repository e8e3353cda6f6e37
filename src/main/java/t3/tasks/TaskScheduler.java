package t3.tasks;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;
import t3.model.DataItem;
import t3.tasks.ui.TaskListView;

/**
 * Runs scheduled tasks inside the program: each saved task with an enabled schedule is run at its
 * next time, its result kept with the task, and the next run armed.
 */
public enum TaskScheduler {

    INSTANCE;

    /** The task attribute holding its schedule. */
    public static final String SCHEDULE = "schedule";
    /** The task attribute holding the text of its last scheduled result. */
    public static final String LAST_RESULT = "lastScheduledResult";

    /**
     * Two threads, so two tasks can run at once.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, BackgroundTask.threadFactory("TaskScheduler"));
    /**
     * At most one pending future per task. Written from both caller threads and scheduler threads.
     */
    private final Map<UUID, ScheduledFuture<?>> armed = new ConcurrentHashMap<>();
    /**
     * Volatile, so a consumer set from another thread is seen by the scheduler threads.
     */
    private volatile Consumer<DataItem> onRun = item -> {
    };

    /** Arms every saved task that has an enabled schedule; called once at start-up. */
    public void start() {
        // arm replaces any future already held for the id, so a second call does not double the
        // runs.
        for (DataItem item : TaskRepository.getInstance().getTasks()) {
            TaskSchedule schedule = getSchedule(item);
            if (schedule != null && schedule.isEnabled()) {
                arm(item.getId());
            }
        }
    }

    /** Told after each scheduled run (e.g. to refresh the tasks list). */
    public void setOnRun(Consumer<DataItem> onRun) {
        this.onRun = onRun;
    }

    public TaskSchedule getSchedule(DataItem item) {
        Object schedule = item.getAttributes().get(SCHEDULE);
        // Anything other than a TaskSchedule under the key counts as no schedule.
        return schedule instanceof TaskSchedule s ? s : null;
    }

    public String getLastResult(DataItem item) {
        Object result = item.getAttributes().get(LAST_RESULT);
        return result == null ? null : result.toString();
    }

    /** When the task runs next, or null. */
    public LocalDateTime getNextRun(DataItem item) {
        TaskSchedule schedule = getSchedule(item);
        return schedule == null ? null : schedule.nextRun(LocalDateTime.now());
    }

    /** Stores a schedule with the task and arms it (null or disabled: the task no longer runs by itself). */
    public void schedule(DataItem item, TaskSchedule schedule) throws IOException {
        if (schedule == null) {
            item.getAttributes().remove(SCHEDULE);
        } else {
            item.getAttributes().put(SCHEDULE, schedule);
        }
        // Stored before re-arming; if storing throws, the previous arming stays in place.
        TaskRepository.getInstance().update(item);
        disarm(item.getId());
        if (schedule != null && schedule.isEnabled()) {
            arm(item.getId());
        }
    }

    private void disarm(UUID id) {
        ScheduledFuture<?> future = armed.remove(id);
        if (future != null) {
            // false lets a run already in progress finish.
            future.cancel(false);
        }
    }

    private void arm(UUID id) {
        DataItem item = TaskRepository.getInstance().findById(id);
        if (item == null) {
            return;
        }
        TaskSchedule schedule = getSchedule(item);
        // A disabled schedule yields no next run, so it is not armed.
        LocalDateTime next = schedule == null ? null : schedule.nextRun(LocalDateTime.now());
        if (next == null) {
            return;
        }
        // A time already passed runs at once rather than with a negative delay.
        long delay = Math.max(0, Duration.between(LocalDateTime.now(), next).toMillis());
        // Put first, then cancel the replaced future, so concurrent calls leave only the latest
        // armed.
        ScheduledFuture<?> previous = armed.put(id, executor.schedule(() -> runScheduled(id), delay, TimeUnit.MILLISECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
        Logger.info("Task \"{}\" runs next at {}", item.getName(), next);
    }

    private void runScheduled(UUID id) {
        // Removed first, so the map holds only pending runs.
        armed.remove(id);
        DataItem item = TaskRepository.getInstance().findById(id);
        // The schedule may have been removed since arming; then nothing runs.
        if (item == null || getSchedule(item) == null) {
            return;
        }
        Logger.info("Running scheduled task \"{}\"", item.getName());
        // Runs on a scheduler thread; TaskService.run does not throw.
        TaskResult result = TaskService.run(item);
        Logger.info("Scheduled task \"{}\": {}", item.getName(), result);
        item.getAttributes().put(LAST_RESULT, result.toString());
        try {
            TaskRepository.getInstance().update(item);
        } catch (IOException e) {
            Logger.error(e, "Failed to store the result of task {}", item.getName());
        }
        // Called on the scheduler thread, not the SWT UI thread.
        onRun.accept(item);
        // Re-armed from the current time, so slots passed during a long run are skipped. E.g. a
        // 7-minute run on a 5-minute interval misses one slot.
        arm(id);
    }

    /** Opens the schedule dialog for a saved task and applies what the user sets. */
    public void openScheduleDialog(DataItem item, Shell shell) {
        TaskListView dialog = new TaskListView(shell, item, getSchedule(item));
        if (dialog.open() == Window.OK) {
            try {
                schedule(item, dialog.getSchedule());
            } catch (IOException e) {
                t3.utils.gui.connection.MessageDialogs.showThrowableError(shell, "Schedule Task", "The schedule was not saved.", e);
            }
        }
    }
}
