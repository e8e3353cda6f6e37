/*
 * Reads a task's last result through the task scheduler; reset removes the stored result attribute
 * and saves the item through the task repository.
 */
package t3.tasks;

import java.io.IOException;

import org.pmw.tinylog.Logger;

import t3.model.DataItem;

/**
 * The record of a task's last scheduled run; reset forgets it.
 */
public class LastRunRecord {

    private final DataItem item;

    public LastRunRecord(DataItem item) {
        this.item = item;
    }

    public String getLastResult() {
        return TaskScheduler.INSTANCE.getLastResult(item);
    }

    public void reset() {
        // The item is saved only when an attribute was actually removed; a failed save is logged,
        // and the attribute stays removed in memory.
        if (item.getAttributes().remove(TaskScheduler.LAST_RESULT) != null) {
            try {
                TaskRepository.getInstance().update(item);
            } catch (IOException e) {
                Logger.error(e, "Failed to store task {}", item.getName());
            }
        }
    }
}
