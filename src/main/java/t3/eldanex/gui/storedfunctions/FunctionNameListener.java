/*
 * Reacts to each edit of a tab's name field by marking the tab dirty and showing the name's
 * validation error as the field tooltip, or clearing the tooltip when the name is valid.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

import t3.utils.swt.ViewerState;

class FunctionNameListener implements ModifyListener {
	ViewerState nameValidator;
	final FunctionEditorTab owner;

	FunctionNameListener(FunctionEditorTab tab) {
		owner = tab;
		nameValidator = new ViewerState();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		owner.setDirty(true);
		String error = nameValidator.isValid(owner.getEditedName());

		if (error != null) {
			owner.nameField.setToolTipText(error);
		} else {
			owner.nameField.setToolTipText("");
		}
	}
}
