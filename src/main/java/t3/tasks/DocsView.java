package t3.tasks;

import t3.model.DataItem;
import t3.tasks.ui.TaskType;

/**
 * A folder of the tasks list; tasks and folders in it name it as their collection.
 */
public class DocsView extends DataItem {

    public DocsView(String name) {
        setName(name);
    }

    @Override
    public TaskType getType() {
        return TaskType.FOLDER;
    }

    @Override
    public boolean isLoadable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isResource() {
        return true;
    }
}
