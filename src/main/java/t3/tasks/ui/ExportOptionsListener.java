/*
 * On each text change, applies the dialog's edits once a source is chosen, then disables OK when
 * export is on but incomplete.
 */
package t3.tasks.ui;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.SwtUtils;

class ExportOptionsListener implements ModifyListener {
	final Button enableToggle;
	final Text nameText;
	final Combo typeCombo;
	final TaskListView dialog;
	
	ExportOptionsListener(TaskListView dialog, Button enableToggle, Text nameText, Combo typeCombo) {
		this.dialog = dialog;
		this.enableToggle = enableToggle;
		this.nameText = nameText;
		this.typeCombo = typeCombo;
	}
	
	@Override
	public void modifyText(ModifyEvent event) {
		// getSelectionIndex is -1 with no selection, so nothing is applied before a source is
		// picked.
		if(dialog.sourceCombo.getSelectionIndex() != -1)
			dialog.applyChanges();
		
		if(enableToggle.getSelection()) {
			// StringUtils.isEmpty counts only null and "" as empty, so a name of "  " passes; a
			// disposed OK button is left untouched.
			if(StringUtils.isEmpty(nameText.getText()) || typeCombo.getSelectionIndex() == -1)  
				if(!SwtUtils.isDisposed(dialog.okButton))
					dialog.okButton.setEnabled(false);
		}
	}
}
