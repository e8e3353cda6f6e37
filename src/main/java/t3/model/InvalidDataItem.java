package t3.model;

import t3.tasks.ui.TaskType;

/**
 * A task file that could not be read; kept so the list can show it and say why.
 */
public class InvalidDataItem extends DataItem {

    private final String reason;

    public InvalidDataItem(String name, String reason) {
        setName(name);
        // Null when the file was read in SILENT mode.
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public TaskType getType() {
        return TaskType.FAILED_TO_LOAD;
    }

    @Override
    public boolean isLoadable() {
        // A file that could not be read cannot be opened in an editor tab.
        return false;
    }
}
