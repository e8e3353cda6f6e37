package t3.eldanex.gui.panel.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.PlaceholderText;

/**
 * The source-field radio button: the field tree, its filter and the type combo are usable only
 * while it is selected.
 */
class AddFromSchemaListener extends SelectionAdapter {
	final AddFieldDialog dialog;
	final PlaceholderText filterInput;

	AddFromSchemaListener(AddFieldDialog dialog, PlaceholderText filterInput) {
		this.dialog = dialog;
		this.filterInput = filterInput;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Reads the button's own state, not the event, so it is right whichever radio button
		// fired.
		boolean fromSchema = dialog.addFromSchemaButton.getSelection();
		dialog.tree.setEnabled(fromSchema);
		filterInput.setEnabled(fromSchema);
		dialog.changeTypeCombo.setEnabled(fromSchema);
		// Runs after the controls are enabled or disabled, so the OK button is recomputed on every
		// switch.
		dialog.updateOkButton();
	}
}
