/*
 * A JFace dialog lays out a two-column grid with a name field and a read-only combo of the
 * selectable field types. When OK is pressed, it stores the trimmed name and the type at the
 * combo's selected index, and the getters return these afterwards. Until then they give an empty
 * name and STRING.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.document.FieldType;

/**
 * Asks for the name and the type of a column to add to the table view.
 */
public class AddColumnDialog extends Dialog {

	/**
	 * The combo entries are added in this array's order, so a selection index maps straight back
	 * to its type.
	 */
	private final FieldType[] types = FieldType.getSelectableTypes();
	private Text nameText;
	private Combo typeCombo;
	private String fieldName = "";
	private FieldType fieldType = FieldType.STRING;

	public AddColumnDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Table Column");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Field name:");
		nameText = new Text(area, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Type:");
		typeCombo = new Combo(area, SWT.READ_ONLY);
		for (FieldType type : types) {
			typeCombo.add(type.toString());
		}
		// With at least one type listed, selecting the first entry keeps getSelectionIndex
		// pointing into types when OK is pressed.
		typeCombo.select(0);
		return area;
	}

	@Override
	protected void okPressed() {
		// The widgets are read before super.okPressed, which closes the dialog and disposes them.
		fieldName = nameText.getText().trim();
		fieldType = types[typeCombo.getSelectionIndex()];
		super.okPressed();
	}

	public String getFieldName() {
		return fieldName;
	}

	public FieldType getFieldType() {
		return fieldType;
	}
}
