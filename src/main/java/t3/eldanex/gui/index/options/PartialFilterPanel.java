/*
 * Builds a check box, a wrapping description and a multi-line text for an index's partial filter,
 * and keeps the options' partial filter in step with them. Each tick or keystroke parses the text
 * again and stores the resulting node, or null when the box is unticked or the text does not
 * parse, then calls the page's notifyChanged. validate reports a ticked but unparsable filter in
 * an error dialog and returns false.
 */
package t3.eldanex.gui.index.options;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.hex.JsonDocumentReader;
import t3.eldanex.gui.index.messages.IndexMessages;
import t3.eldanex.gui.index.model.IndexOptions;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.MessageNode;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * The partial filter option of an index: a check box and the filter document, typed in the
 * shell's JSON; the options take the parsed filter while it parses.
 */
public class PartialFilterPanel {

	private final Composite row;
	private final Button enableButton;
	private final Text filterText;
	private final boolean readOnly;
	private final IndexOptions options;
	private final IndexOptionsPage page;

	public PartialFilterPanel(Composite parent, boolean readOnly, IndexOptions options, IndexOptionsPage page) {
		this.readOnly = readOnly;
		this.options = options;
		this.page = page;
		row = new Composite(parent, SWT.NONE);
		row.setLayout(new GridLayout(1, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		enableButton = new Button(row, SWT.CHECK);
		enableButton.setText("Partial filter expression");
		Label description = new Label(row, SWT.WRAP);
		description.setText("Only index the documents that match the filter expression, which saves space and write time.");
		description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		filterText = new Text(row, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, false);
		textData.heightHint = 60;
		filterText.setLayoutData(textData);
		// Starts disabled; updateState in the constructor then sets it from the read-only state
		// and the check box.
		filterText.setEnabled(false);
		// Unticking disables the text and applies, so the options lose the filter even though the
		// typed text stays.
		enableButton.addListener(SWT.Selection, event -> {
			filterText.setEnabled(enableButton.getSelection());
			apply();
		});
		// Runs on every edit, so while the text is half typed it does not parse and the options
		// hold null.
		filterText.addModifyListener(event -> apply());
		updateState();
	}

	public Composite getRow() {
		return row;
	}

	public Button getEnableButton() {
		return enableButton;
	}

	public Text getFilterText() {
		return filterText;
	}

	/** Enables the controls for the read-only state and the check box. */
	public void updateState() {
		enableButton.setEnabled(!readOnly);
		// The text is editable only when the panel is not read-only and the box is ticked.
		filterText.setEnabled(!readOnly && enableButton.getSelection());
	}

	private void apply() {
		options.setPartialFilter(enableButton.getSelection() ? parse() : null);
		page.notifyChanged();
	}

	private MessageNode parse() {
		try {
			// Parses with ProjectionParser, turns the result into a Document, then into a node
			// named "partialFilterExpression", the form IndexOptions keeps.
			DocumentAttribute filter = new ProjectionParser().parse(filterText.getText(), true);
			return (MessageNode) JsonDocumentReader.toNode("partialFilterExpression", JsonDocumentReader.toDocument(filter));
		} catch (Exception e) {
			return null;
		}
	}

	/** A ticked filter must be a document. */
	public boolean validate() {
		// Parses the current text again rather than reading the options, so the check matches what
		// is typed.
		if (enableButton.getSelection() && parse() == null) {
			MessageDialogs.showErrorDialog(filterText.getShell(), "Invalid partial filter", IndexMessages.invalidPartialFilter());
			return false;
		}
		return true;
	}
}
