/*
 * Asks for a field's new name and the documents the rename applies to, reusing the ValueDialog
 * scope section. showRenameEditor stores the field and fills the scope choices, then opens the
 * dialog, whose area shows the old name selected. applyChanges checks the typed name and keeps it
 * for getFieldName.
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
import t3.collection.history.HistoryOptions;
import t3.utils.docsview.edit.ValueDialog;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.utils.gui.connection.MessageDialogs;

/**
 * The rename dialog: the new name of a field and the documents it is renamed in.
 */
public class RenameFieldDialog extends ValueDialog {

	private HistoryOptions historyOptions;
	private Text nameText;
	private String oldName = "";
	private String fieldName = "";

	public RenameFieldDialog(Shell parentShell, DocsOptions options) {
		super(parentShell, options);
	}

	public void setExecutionContext(HistoryOptions historyOptions) {
		this.historyOptions = historyOptions;
	}

	/** Opens the dialog for a field of the object; returns the dialog's return code. */
	public int showRenameEditor(MessageNode parent, String name, Object value, FieldType type, boolean queryScoped,
			boolean documentScoped) {
		// Every field is set before open(), because createDialogArea reads oldName and
		// createScopeSection reads the scope options filled here; parent must not be null.
		this.documentName = parent.getPath();
		this.oldName = name;
		this.fieldName = name;
		this.initialValue = value;
		this.fieldType = type;
		addScopeOptions(queryScoped, documentScoped);
		return open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Rename Field");
	}

	@Override
	protected Control createDialogArea(Composite container) {
		Composite area = (Composite) super.createDialogArea(container);
		new Label(area, SWT.NONE).setText("New name:");
		nameText = new Text(area, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		nameText.setText(oldName);
		nameText.selectAll();
		createScopeSection(area);
		// Index 0 is always "Current document only"; onScopeChanged then makes selectedScope and
		// the description match it.
		overwriteCombo.select(0);
		onScopeChanged();
		return area;
	}

	@Override
	protected boolean applyChanges() {
		String name = nameText.getText().trim();
		// The name is trimmed first: " total " becomes "total", while "a.b" and "$x" are rejected
		// and the dialog stays open.
		if (name.isEmpty() || name.contains(".") || name.startsWith("$")) {
			MessageDialogs.showWarning(getShell(), "Rename Field", "Enter a field name without '.' that does not start with '$'.");
			return false;
		}
		fieldName = name;
		// applied lets callers see through isApplied that a name was accepted.
		applied = true;
		return true;
	}

	public String getFieldName() {
		return fieldName;
	}

	public HistoryOptions getExecutionContext() {
		return historyOptions;
	}
}
