package t3.utils.docsview.edit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.DocsOptions;
import app.utils.docsview.DocumentScope;
import t3.utils.docsview.editor.ValueEditorFactory;
import t3.utils.docsview.editor.value.ValueEditor;
import t3.utils.document.FieldType;

/**
 * Base of the dialogs that set a field's value: the field, its type, an editor for the value of
 * that type and the documents the change applies to. Subclasses lay out the sections and decide in
 * {@link #applyChanges()} what the result is; the result is read with getFieldType, getValue and
 * getScope once the dialog closed with OK.
 */
public abstract class ValueDialog extends Dialog {

	protected final DocsOptions options;
	protected final TypeConverter valueResolver;
	/**
	 * The indices of this array match the typeCombo items, and the type and scope handlers rely on
	 * that.
	 */
	protected final FieldType[] selectableTypes = FieldType.getSelectableTypes();

	protected String documentName = "";
	protected String valueText = "";
	protected FieldType fieldType = FieldType.STRING;
	protected Object initialValue;
	protected FieldType selectedType = FieldType.STRING;
	protected Object selectedValue;

	protected Label documentLabel;
	protected Text valueField;
	protected Combo typeCombo;
	protected Label overwriteLabel;
	protected Combo overwriteCombo;
	protected Label scopeDescription;
	protected final List<ScopeOption> scopeOptions = new ArrayList<>();
	/**
	 * Stays CURRENT_DOCUMENT until the user picks a scope, because the scope combo starts with
	 * nothing selected.
	 */
	protected DocumentScope selectedScope = DocumentScope.CURRENT_DOCUMENT;

	protected Composite valueEditorHost;
	protected ValueEditor valueEditor;
	protected Color normalBackground;
	protected boolean applied;

	protected ValueDialog(Shell parentShell, DocsOptions options) {
		super(parentShell);
		this.options = options;
		this.valueResolver = new TypeConverter(options);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 10;
		container.setLayout(layout);
		return container;
	}

	@Override
	public void create() {
		// super.create builds the button bar, so the validator below can find the OK button.
		super.create();
		// The subclass hooks run before the first validation, so OK reflects the filled-in inputs.
		localizeEditor();
		refresh();
		Runnable validator = createValidator();
		if (validator != null) {
			validator.run();
		}
	}

	/** The field's name and its value as text. */
	protected void createValueSection(Composite container) {
		new Label(container, SWT.NONE).setText("Field:");
		documentLabel = new Label(container, SWT.NONE);
		documentLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(container, SWT.NONE).setText("Current:");
		valueField = new Text(container, SWT.BORDER);
		valueField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	/** The type of the value; changing it converts the value. */
	protected void createTypeSection(Composite container) {
		new Label(container, SWT.NONE).setText("Type:");
		typeCombo = new Combo(container, SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (int i = 0; i < selectableTypes.length; i++) {
			typeCombo.add(selectableTypes[i].toString());
			if (selectableTypes[i] == fieldType) {
				typeCombo.select(i);
			}
		}
		// When fieldType is not among the selectable types, the first type is shown, so
		// selectedType can differ from fieldType.
		if (typeCombo.getSelectionIndex() < 0) {
			typeCombo.select(0);
		}
		selectedType = selectableTypes[typeCombo.getSelectionIndex()];
		// The initial value is not converted, even when the combo fell back to another type.
		selectedValue = initialValue;
		typeCombo.addListener(SWT.Selection, e -> onTypeChanged());
	}

	/** Converts the value to the type now chosen and gives it a new editor. */
	protected void onTypeChanged() {
		FieldType newType = selectableTypes[typeCombo.getSelectionIndex()];
		// The editor's parsed value takes precedence. It is null while the editor's text is
		// invalid, and that null then falls back to the new type's default.
		Object current = valueEditor != null ? valueEditor.validator().getValue() : selectedValue;
		Object converted = valueResolver.resolve(selectedType, current, newType);
		// Example: STRING "12" to NUMBER_INT gives 12, while "abc" gives null and so the default
		// for NUMBER_INT.
		selectedValue = converted != null ? converted : valueResolver.defaultFor(newType);
		// Updated only after resolve, which needs the old type as its source.
		selectedType = newType;
		// Runs last, so the new editor shows the converted value.
		rebuildValueEditor();
	}

	/** The choice of documents the change applies to, filled from the scope options. */
	protected void createScopeSection(Composite container) {
		overwriteLabel = new Label(container, SWT.NONE);
		overwriteLabel.setText("Apply to:");
		overwriteCombo = new Combo(container, SWT.READ_ONLY);
		overwriteCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (ScopeOption option : scopeOptions) {
			overwriteCombo.add(option.title);
		}
		// An empty cell in the first column of the three-column grid lines the description up
		// under the combo.
		new Label(container, SWT.NONE);
		scopeDescription = new Label(container, SWT.WRAP);
		scopeDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		overwriteCombo.addListener(SWT.Selection, e -> onScopeChanged());
	}

	/**
	 * Fills the scope choices: the current document, with queryScoped the documents of the view's
	 * query, with documentScoped all documents of the collection.
	 */
	protected void addScopeOptions(boolean queryScoped, boolean documentScoped) {
		// Cleared first, so repeated calls do not duplicate entries. Must run before
		// createScopeSection, which fills the combo once from this list.
		scopeOptions.clear();
		// Always present and always at index 0.
		addScope("Current document only", "Only the selected document changes.", DocumentScope.CURRENT_DOCUMENT);
		if (queryScoped) {
			addScope("Documents matching query criteria", "All documents that match the current query change.",
					DocumentScope.RESULT_SET);
		}
		if (documentScoped) {
			addScope("All documents in collection", "All documents in the collection change.",
					DocumentScope.ALL_DOCUMENTS);
		}
	}

	private void addScope(String title, String description, DocumentScope scope) {
		ScopeOption option = new ScopeOption();
		option.title = title;
		option.description = description;
		option.scope = scope;
		scopeOptions.add(option);
	}

	/** Takes over the scope now chosen. */
	protected void onScopeChanged() {
		int index = overwriteCombo.getSelectionIndex();
		// The index is -1 while nothing is selected, and then the scope is left as it was.
		if (index >= 0 && index < scopeOptions.size()) {
			selectedScope = scopeOptions.get(index).scope;
			if (scopeDescription != null) {
				scopeDescription.setText(scopeOptions.get(index).description);
				// Relayout because a different wrapped description can change the row height.
				scopeDescription.getParent().layout(true, true);
			}
		}
	}

	/** The editor of the value in the chosen type. */
	protected void createValueEditorSection(Composite container) {
		new Label(container, SWT.NONE).setText("Value:");
		valueEditorHost = new Composite(container, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		valueEditorHost.setLayout(layout);
		// Spans all three columns, so the editor gets a full row below its label.
		valueEditorHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		rebuildValueEditor();
	}

	protected void rebuildValueEditor() {
		// Before the value section exists, type changes only update selectedType and
		// selectedValue.
		if (valueEditorHost == null) {
			return;
		}
		if (valueEditor != null) {
			// The old editor is disposed first, so the host never holds two editors.
			valueEditor.dispose();
			valueEditor = null;
		}
		// Null for types without an editor. getEditedValue then gives null, and the default
		// validator enables OK.
		valueEditor = ValueEditorFactory.create(selectedType, valueEditorHost);
		if (valueEditor != null) {
			valueEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// Set before the dialog's listener is attached, so only the editor's own check runs
			// here. updateState below runs the dialog's validator once.
			valueEditor.setValue(selectedValue);
			normalBackground = valueEditor.getText().getBackground();
			Runnable validator = createValidator();
			if (validator != null) {
				valueEditor.setValidationListener(validator);
			}
		}
		// The whole shell is laid out again because the new editor can differ in size, for example
		// the multi-line editor for objects.
		valueEditorHost.getShell().layout(true, true);
		updateState();
	}

	/** Shows the inputs again. */
	protected void refresh() {
	}

	/** The value converted to the type. */
	protected Object resolveValue(FieldType toType) {
		// Converts the stored selectedValue, not the editor's current text.
		return valueResolver.resolve(selectedType, selectedValue, toType);
	}

	/** What runs when an editor's text changed: by default OK follows the editor's validity. */
	protected Runnable createValidator() {
		return () -> {
			if (getButton(OK) != null) {
				// With no editor, OK is always enabled.
				getButton(OK).setEnabled(valueEditor == null || valueEditor.validator().getErrorMessage() == null);
			}
		};
	}

	/** Names the editors for accessibility. */
	protected void localizeEditor() {
	}

	protected Object getEditedValue() {
		return valueEditor != null ? valueEditor.validator().getValue() : null;
	}

	protected void updateState() {
		Runnable validator = createValidator();
		// Does nothing before the button bar exists.
		if (validator != null && getButton(OK) != null) {
			validator.run();
		}
	}

	/** Takes over the inputs as the result; false keeps the dialog open. */
	protected abstract boolean applyChanges();

	@Override
	protected void okPressed() {
		// False keeps the dialog open with all inputs as they were.
		if (applyChanges()) {
			super.okPressed();
		}
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/**
	 * Returns initialValue, and getFieldType returns fieldType, so applyChanges stores the result
	 * in those fields. selectedValue and selectedType are not read here.
	 */
	public Object getValue() {
		return initialValue;
	}

	public DocumentScope getScope() {
		return selectedScope;
	}

	public boolean isApplied() {
		return applied;
	}
}
