package t3.utils.export.wizard;

import t3.tasks.ui.TaskType;

/**
 * What the import wizard's first page chose: the kind of import.
 */
public final class ImportKindChoice {

    private final TaskType taskType;

    /**
     * ImportPage builds one only for a type the licence allows.
     */
    public ImportKindChoice(TaskType taskType) {
        this.taskType = taskType;
    }

    public TaskType getTaskType() {
        return taskType;
    }
}
