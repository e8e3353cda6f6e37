/*
 * A saved Data Compare and Sync task that reports type DCS and keeps its DataCompareJob inside a
 * Settings holder.
 */
package t3.model;

import t3.datacompare.gui.DataCompareJob;
import t3.tasks.ui.TaskType;

/**
 * A saved Data Compare and Sync task.
 */
public class DataCompareItem extends DataItem {

    private Settings settings;

    public DataCompareItem(String name, DataCompareJob job) {
        setName(name);
        // The job is stored by reference in Settings, so later changes made to that job object
        // show through getSettings().getJob().
        this.settings = new Settings(job);
    }

    @Override
    public TaskType getType() {
        return TaskType.DCS;
    }

    public Settings getSettings() {
        return settings;
    }

    /** What the task compares. */
    public static final class Settings {

        private final DataCompareJob job;

        Settings(DataCompareJob job) {
            this.job = job;
        }

        public DataCompareJob getJob() {
            return job;
        }
    }
}
