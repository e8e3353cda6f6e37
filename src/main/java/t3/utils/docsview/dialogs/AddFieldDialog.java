/*
 * A ValueDialog for a new object field. show records the parent node, takes its path as the
 * document name and the default value for the current fieldType, adds the scope options and opens
 * the dialog. The area puts a name field above the inherited type, value and scope sections.
 * applyChanges checks the name, then copies the name, selected type and edited value into the
 * fields and sets applied.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.DocsOptions;
import t3.utils.docsview.edit.ValueDialog;
import t3.utils.document.MessageNode;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Asks for a new field of an object: its name, type and value, and the documents it is added to.
 */
public class AddFieldDialog extends ValueDialog {

	private Text nameText;
	private String fieldName = "";
	private MessageNode parent;

	public AddFieldDialog(Shell parentShell, DocsOptions options) {
		super(parentShell, options);
	}

	/** Opens the dialog for a field of the object; returns the dialog's return code. */
	public int show(MessageNode parent, boolean queryScoped, boolean documentScoped) {
		// The parent is kept so that applyChanges can reject a name the object already has.
		this.parent = parent;
		this.documentName = parent.getPath();
		// The default follows fieldType as it stands before the dialog opens.
		this.initialValue = options.defaultValue(fieldType);
		addScopeOptions(queryScoped, documentScoped);
		return open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Field");
	}

	@Override
	protected Control createDialogArea(Composite container) {
		Composite area = (Composite) super.createDialogArea(container);
		new Label(area, SWT.NONE).setText("Field name:");
		nameText = new Text(area, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		createTypeSection(area);
		createValueEditorSection(area);
		createScopeSection(area);
		// The first overwrite choice is selected and onScopeChanged runs so the dialog matches
		// that choice when it first shows.
		overwriteCombo.select(0);
		onScopeChanged();
		return area;
	}

	@Override
	protected boolean applyChanges() {
		String name = nameText.getText().trim();
		// For example, "a.b" and "$set" are refused, and "  " trims to empty and is refused too.
		if (name.isEmpty() || name.contains(".") || name.startsWith("$")) {
			MessageDialogs.showWarning(getShell(), "Add Field", "Enter a field name without '.' that does not start with '$'.");
			return false;
		}
		// parent is only set by show, so without it no duplicate check is made.
		if (parent != null && parent.hasChild(name)) {
			MessageDialogs.showWarning(getShell(), "Add Field", "A field '" + name + "' exists already.");
			return false;
		}
		fieldName = name;
		fieldType = selectedType;
		initialValue = getEditedValue();
		applied = true;
		return true;
	}

	public String getFieldName() {
		return fieldName;
	}
}
