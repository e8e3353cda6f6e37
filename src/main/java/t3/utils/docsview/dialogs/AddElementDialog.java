package t3.utils.docsview.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.DocsOptions;
import t3.collection.history.HistoryOptions;
import t3.utils.docsview.edit.ValueDialog;
import t3.utils.document.FieldType;

/**
 * Asks for the type and value of an element appended to an array.
 */
public class AddElementDialog extends ValueDialog {

	private final HistoryOptions historyOptions;

	public AddElementDialog(Shell parentShell, DocsOptions options, FieldType valueType, HistoryOptions historyOptions) {
		super(parentShell, options);
		this.historyOptions = historyOptions;
		this.fieldType = valueType;
		// Starts from the configured default for the element type.
		this.initialValue = options.defaultValue(valueType);
	}

	/** Opens the dialog for the array of the given name; returns the dialog's return code. */
	public int openWithName(String arrayName) {
		// Set before open() because configureShell puts it into the title.
		this.documentName = arrayName;
		return open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Element to " + documentName);
	}

	@Override
	protected Control createDialogArea(Composite container) {
		Composite area = (Composite) super.createDialogArea(container);
		createTypeSection(area);
		createValueEditorSection(area);
		return area;
	}

	@Override
	protected boolean applyChanges() {
		// Always accepted: the chosen type and the edited value replace the starting ones.
		fieldType = selectedType;
		initialValue = getEditedValue();
		applied = true;
		return true;
	}

	public HistoryOptions getHistoryOptions() {
		return historyOptions;
	}
}
