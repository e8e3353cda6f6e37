/*
 * Menu selection listener that asks the parent builder's app window to run the data masking task
 * on its active target.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.TaskType;

class DataMaskingListener extends SelectionAdapter
{
	final MainMenuBuilder parent;

	DataMaskingListener(MainMenuBuilder parent) {
		this.parent = parent;
	}

	@Override
	public void widgetSelected(SelectionEvent evt) {
		parent.appWindow.runOperationOnActive(TaskType.DATA_MASKING);
	}
}
