/*
 * Collects the name and type of a new field: createContents builds the widgets and reports each
 * name edit through the given callback, isComplete accepts the entry once the name has non-blank
 * text, and commit copies the trimmed name and chosen type into the fields the getters return.
 * commit reads the widgets, so it needs createContents first; before commit the name is null and
 * the type STRING.
 */
package t3.eldanex.gui.model2.dialog.model;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.document.FieldType;
import t3.utils.gui.TypeComboBox;
import t3.utils.gui.dialog.ModelDialog;

/**
 * The "Add field" dialog of a reschema target: the name and the type of a new field.
 */
public class AddFieldModel implements ModelDialog.Model {

	private Text nameText;
	private TypeComboBox<FieldType> typeCombo;
	private String fieldName;
	/**
	 * Preselected in the combo, and what getFieldType returns if commit never runs.
	 */
	private FieldType fieldType = FieldType.STRING;

	@Override
	public String getTitle() {
		return "Add field";
	}

	@Override
	public void createContents(Composite parent, Runnable changed) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(2, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(area, SWT.NONE).setText("Field name:");
		nameText = new Text(area, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.addModifyListener(e -> changed.run());
		new Label(area, SWT.NONE).setText("Field type:");
		typeCombo = new TypeComboBox<>(area, Arrays.asList(FieldType.getSelectableTypes()), FieldType::getDescription);
		typeCombo.select(fieldType);
	}

	@Override
	public boolean isComplete() {
		// nameText is null until createContents runs, which makes the dialog incomplete; a name of
		// only spaces such as "  " is blank and also incomplete.
		return nameText != null && !nameText.getText().isBlank();
	}

	@Override
	public void commit() {
		// Trimming turns " age " into "age"; the blank check in isComplete keeps the result
		// non-empty.
		fieldName = nameText.getText().trim();
		fieldType = typeCombo.getSelectedValue();
	}

	public String getFieldName() {
		return fieldName;
	}

	public FieldType getFieldType() {
		return fieldType;
	}
}
