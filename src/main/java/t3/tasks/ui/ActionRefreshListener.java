/*
 * On a selection event, runs the stored edit action and then has the owning repeat-interval panel
 * refresh its controls, so they show the action's effect.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.EditAction;

class ActionRefreshListener extends SelectionAdapter {
	final RepeatIntervalComposite owner;
	final EditAction action;

	ActionRefreshListener(RepeatIntervalComposite basicSetupPanel, EditAction editAction) {
		owner = basicSetupPanel;
		action = editAction;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		action.execute();
		owner.updateControls();
	}
}
