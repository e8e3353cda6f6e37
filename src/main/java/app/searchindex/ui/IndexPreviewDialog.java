/*
 * Shows an index definition as indented JSON in an editable panel and rechecks the text with
 * IndexDefinitionParser on every edit. Save is enabled only when the text parses and differs from
 * the original definition, and parse errors are shown only once the user has edited. Pressing Save
 * parses again, wraps the result in an IndexSpec under the unchanged index name, hands it to each
 * registered listener in order, then closes. A fixed info note warns that saving rebuilds the
 * index.
 */
package app.searchindex.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.common.oidc.Either;
import app.vectorsearch.IndexDefinitionParser;
import app.vectorsearch.IndexSpec;
import app.utils.PlatformUtils;
import t3.utils.export.ValidationLabel;
import t3.utils.gui.connection.BaseDialog;
import t3.utils.gui.panels.MessageComposite;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Dialog for editing a vector search index definition as JSON.
 */
public final class IndexPreviewDialog extends BaseDialog {

	private static final String TITLE_PREFIX = "Edit AutoEmbed Vector Search Index - ";

	private static final String SAVE_LABEL = "Save Changes";

	private static final String REBUILD_NOTE = "Saving will rebuild the index. " //
		+ "The current index remains available for queries until the rebuild is complete. " //
		+ "Changes to the model, dimensions, or quantization require new embeddings and may incur additional costs.";

	/**
	 * Indented output so the starting definition is readable and editable.
	 */
	private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().indent(true).build();

	private final String name;
	private final Document indexDefinition;
	/**
	 * Called in registration order on a successful save; there is none on cancel.
	 */
	private final List<Consumer<IndexSpec>> listeners = new ArrayList<>();

	private JsonEditorPanel jsonEditor;
	private ValidationLabel validationLabel;
	private Button saveButton;
	/**
	 * Stays false until the first user edit, so the untouched starting text never shows an error.
	 */
	private boolean edited;

	private IndexPreviewDialog(Shell shell, String name, Document indexDefinition)
	{
		super(shell);
		this.name = name;
		this.indexDefinition = indexDefinition;
		setTitle(TITLE_PREFIX + name);
		centerWithSize(800, 600);
		setMinimumSize(SwtUtils.scaleX(600), SwtUtils.scaleY(420));
	}

	public static IndexPreviewDialog forIndex(Shell shell, String name, Document definition)
	{
		return new IndexPreviewDialog(shell, name, definition);
	}

	public void addResultListener(Consumer<IndexSpec> listener)
	{
		listeners.add(listener);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(GridLayoutBuilder.create().spacing(0, 6).build());
		container.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		jsonEditor = new JsonEditorPanel(container, IndexTabSection.INDEX_JSON_EDIT);
		jsonEditor.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		jsonEditor.setEditable(true);
		// The text is set before the modify listener is attached at the end of this method, so
		// loading it does not mark the dialog as edited.
		jsonEditor.setText(indexDefinition.toJson(JSON_SETTINGS));

		Composite notes = new Composite(container, SWT.NONE);
		notes.setLayout(GridLayoutBuilder.create().margins(16, 4).build());
		notes.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		validationLabel = new ValidationLabel(notes, SWT.NONE);
		addRebuildNote(container);

		jsonEditor.addModifyListener(this::onJsonEdited);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Save is placed first on Windows and last elsewhere, following each platform's button
		// order.
		if (PlatformUtils.isWindows()) {
			saveButton = createButton(parent, IDialogConstants.OK_ID, SAVE_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		} else {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			saveButton = createButton(parent, IDialogConstants.OK_ID, SAVE_LABEL, true);
		}
		// Sets the initial Save state once the button exists; the unedited text equals the
		// original definition, so Save starts disabled.
		refreshState();
	}

	@Override
	protected void okPressed()
	{
		if (SwtUtils.isDisposed(jsonEditor)) {
			return;
		}

		// The text is parsed again rather than cached, so exactly what is on screen is saved.
		Either<String, Document> parsed = IndexDefinitionParser.parseDefinition(jsonEditor.getText());
		if (parsed.isLeft()) {
			// An error is shown here even if the edited flag is false, since the user explicitly
			// asked to save.
			showError(parsed.getLeft());
			return;
		}
		IndexSpec spec = IndexSpec.create(name, parsed.getRight());
		// Save is disabled before listeners run, so it cannot be pressed again while they work.
		setSaveEnabled(false);
		listeners.forEach(listener -> listener.accept(spec));
		close();
	}

	private void onJsonEdited()
	{
		edited = true;
		refreshState();
	}

	private void refreshState()
	{
		if (SwtUtils.isDisposed(jsonEditor)) {
			return;
		}
		Either<String, Document> parsed = IndexDefinitionParser.parseDefinition(jsonEditor.getText());
		// Example: valid JSON identical to the original gives false, so Save stays disabled; valid
		// JSON with one changed field gives true.
		setSaveEnabled(parsed.isRight() && !IndexDefinitionParser.sameDefinition(indexDefinition, parsed.getRight()));
		// Passing null clears any earlier message, for example once the text parses again.
		showError(parsed.isLeft() && edited ? parsed.getLeft() : null);
	}

	private void showError(String message)
	{
		// Skips updates when the label has not been created or the editor is already disposed.
		if (validationLabel == null || SwtUtils.isDisposed(jsonEditor)) {
			return;
		}
		if (message == null) {
			validationLabel.clear();
		} else {
			validationLabel.show(message);
		}
	}

	private void setSaveEnabled(boolean enabled)
	{
		if (SwtUtils.isDisposed(saveButton)) {
			return;
		}
		saveButton.setEnabled(enabled);
	}

	private static void addRebuildNote(Composite parent)
	{
		MessageComposite note = new MessageComposite(parent, REBUILD_NOTE, NotificationStyle.INFO);
		note.setLayoutData(GridDataBuilder.create().grab(true, false).build());
	}

}
