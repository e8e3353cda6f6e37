/*
 * Builds the index-editing form: a collapsible section with the name field, then the auto-embed
 * fields editor and the filter fields panel, stacked in a grid. The field factory and both
 * sections are given fireChanged as their change callback, and fireChanged runs the one onChange
 * task set by the owner. The owner reads the result through buildIndex and pushes columns,
 * validation errors and the enabled state back into all three inputs.
 */
package app.searchindex.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.vectorsearch.IndexErrorCode;
import app.vectorsearch.ValidationError;
import app.vectorsearch.VectorIndexSpec;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The index-editor form: the index name and the sections laid out below it.
 * Builds a {@link VectorIndexSpec} from the inputs and shows validation errors.
 */
final class IndexEditor extends Composite {

	static final String VECTOR_INDEX_NAME = "vector_index";
	static final int SPACING = 16;

	private static final int MARGIN = 12;

	/**
	 * Created with fireChanged as its callback and also handed to the fields editor, so both build
	 * inputs from the same factory.
	 */
	private final FormFieldFactory valueAdapter = new FormFieldFactory(this::fireChanged);
	private final Text nameField;
	private final FieldErrorDecorator statusMessage;
	private final AutoEmbedFieldsEditor indexList;
	private final FilterFieldsPanel optionsPanel;

	/**
	 * Starts as a no-op so fireChanged can run before setOnChange is called.
	 */
	private Runnable onChange = () -> {
	};

	IndexEditor(Composite parent, String name) {
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create().margins(SPACING, SPACING).spacing(0, MARGIN).build());

		CollapsibleSection indexFieldsSection = new CollapsibleSection(this, IndexTabSection.NAME);
		indexFieldsSection.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		Composite indexFieldsForm = LayoutHelpers.createFormSection(indexFieldsSection.getBody());
		Label nameLabel = new Label(indexFieldsForm, SWT.NONE);
		nameLabel.setText("Index name");
		nameLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).build());
		nameField = valueAdapter.text(indexFieldsForm, SWT.BORDER);
		nameField.setText(name);
		// The decorator is tied to the name field, so setError shows name errors next to it.
		statusMessage = FieldErrorDecorator.forControl(nameField);

		indexList = new AutoEmbedFieldsEditor(this, valueAdapter, this::fireChanged);
		indexList.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());

		// Created after the fields editor, so the grid places it below that editor.
		optionsPanel = createOptionsPanel();
	}

	VectorIndexSpec buildIndex() {
		// The name text is passed as typed, without trimming, together with the paths from the
		// options panel.
		return indexList.buildValue(nameField.getText(), optionsPanel.getPaths());
	}

	void setOnChange(Runnable task) {
		// A null task becomes a no-op, so onChange never holds null.
		this.onChange = (task != null) ? task : () -> {
		};
	}

	/** Loads the columns into both sections. */
	void setColumns(List<String> columns) {
		indexList.setFields(columns);
		optionsPanel.setSuggestions(columns);
	}

	/** Shows a validation error; name errors appear on the name field. */
	void setError(ValidationError error, boolean focusError) {
		// Only a NAME error reaches the name decorator, and any other error gives it a null
		// message. The full error, of any kind or null, still goes to both sections.
		ValidationError nameError = (error != null && error.getKind() == IndexErrorCode.NAME) ? error : null;
		statusMessage.showMessage(nameError != null ? nameError.getMessage() : null, focusError);
		indexList.showResult(error, focusError);
		optionsPanel.showErrors(error, focusError);
	}

	/** Enables or disables every input. */
	void setEditable(boolean editable) {
		// While the form is busy the call is ignored, and every input keeps its current enabled
		// state.
		if (SwtUtils.isBusy(this)) {
			return;
		}
		nameField.setEnabled(editable);
		indexList.setEditable(editable);
		optionsPanel.setRowsEnabled(editable);
	}

	private void fireChanged() {
		onChange.run();
	}

	private FilterFieldsPanel createOptionsPanel() {
		FilterFieldsPanel panel = new FilterFieldsPanel(this, this::fireChanged);
		panel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		return panel;
	}

}
