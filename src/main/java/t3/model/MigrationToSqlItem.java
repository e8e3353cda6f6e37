/*
 * Keeps a saved migration to SQL task, with the name on the base item and the MigrationSpec held
 * as given; here the spec's names are the collections to write into tables.
 */
package t3.model;

import t3.tasks.ui.TaskType;

/**
 * A saved migration to SQL task.
 */
public class MigrationToSqlItem extends DataItem {

    private MigrationSpec job;

    public MigrationToSqlItem(String name, MigrationSpec job) {
        setName(name);
        this.job = job;
    }

    @Override
    public TaskType getType() {
        return TaskType.MIGRATION_TO_SQL;
    }

    public MigrationSpec getJob() {
        return job;
    }

    public void setJob(MigrationSpec job) {
        this.job = job;
    }
}
