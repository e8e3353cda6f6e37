/*
 * Keeps a saved migration from SQL task: the name goes to the base item, and the MigrationSpec is
 * held as given, not copied, so getJob returns that same object.
 */
package t3.model;

import t3.tasks.ui.TaskType;

/**
 * A saved migration from SQL task.
 */
public class MigrationFromSqlItem extends DataItem {

    private MigrationSpec job;

    public MigrationFromSqlItem(String name, MigrationSpec job) {
        setName(name);
        this.job = job;
    }

    @Override
    public TaskType getType() {
        return TaskType.MIGRATION_FROM_SQL;
    }

    public MigrationSpec getJob() {
        return job;
    }

    public void setJob(MigrationSpec job) {
        this.job = job;
    }
}
