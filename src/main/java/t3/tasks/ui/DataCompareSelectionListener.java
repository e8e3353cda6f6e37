/*
 * Forwards any selection on its widget to the new-task dialog's selectDataCompare call; the event
 * details are never read.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DataCompareSelectionListener extends SelectionAdapter {
	final NewTaskDialog owner;


	DataCompareSelectionListener(NewTaskDialog dlg) {
		owner = dlg;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.selectDataCompare();

	}
}
