/*
 * Reacts to edits in a task name Text. While the owning TaskListView has a combo selection, it
 * refreshes the view. An empty name then disables the confirm button if that button still exists
 * and is not disposed.
 */
package t3.tasks.ui;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.SwtUtils;

class NameFieldListener implements ModifyListener {
	final Text text;
	final TaskListView owner;
	NameFieldListener(TaskListView owner, Text text) {
		this.owner = owner;
		this.text = text;
	}

    @Override public void modifyText(ModifyEvent e) {
	    if(owner.taskCombo.getSelectionIndex()==-1)
	        return;
		owner.refresh();

        if(StringUtils.isEmpty(text.getText()) && !SwtUtils.isNullOrDisposed(owner.confirmButton)) {
			owner.confirmButton.setEnabled(false);
		}
	}
}
