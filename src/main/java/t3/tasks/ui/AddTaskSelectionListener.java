/*
 * Creates a task when a selection event fires. The task goes into the collection of the editor's
 * selected tree item and takes the name the editor's nextTaskName gives for that collection. It is
 * recorded in the editor's createdTasks list, then the tree is refreshed and the parent relaid
 * out.
 */
package t3.tasks.ui;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.tasks.TaskRepository;

class AddTaskSelectionListener extends SelectionAdapter {
	final Composite parent;
	final TaskEditor owner;
	AddTaskSelectionListener(TaskEditor owner, Composite parent) {
		this.owner = owner;
		this.parent = parent;
	}

    @Override
	public void widgetSelected(SelectionEvent e) {
		if (owner.taskTree.getRoot() != null && owner.selectedItem != null){
			UUID collId;
			// A selected collection receives the task itself, while a selected task passes on its
			// own collection.
			if(owner.selectedItem.isCollection()){
				collId = owner.selectedItem.getId();
			}else{
				collId = owner.selectedItem.getCollectionId();
			}
			String name = owner.nextTaskName(collId);
			try {
				owner.createdTasks.add(TaskRepository.getInstance().createTask(collId, name));
			} catch (IOException e1) {
                // widgetSelected cannot throw checked exceptions, so a failed create escapes
                // unchecked and the refresh is skipped.
                throw new RuntimeException(e1);
            }
			owner.taskTree.refresh();
			parent.layout(true,true);
		}
	}
}
