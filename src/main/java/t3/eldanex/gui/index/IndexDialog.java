/*
 * Dialog for one index in one of three modes chosen by the IndexDefinition: new, edit or
 * read-only. It works on a copy of the index's spec, which reaches the options pages through the
 * definition, so Cancel leaves the original alone. On OK the keys text is parsed and checked, the
 * general options page validated, and the name and keys written into the copy. A new IndexItem
 * with that spec then goes to onSave as an IndexEvent, marked as a replacement when editing. The
 * Hide button hands the original index to onHide instead and closes.
 */
package t3.eldanex.gui.index;

import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import app.utils.hex.JsonDocumentReader;
import t3.eldanex.gui.index.model.IndexEvent;
import t3.eldanex.gui.index.model.IndexItem;
import t3.eldanex.gui.index.model.IndexOptions;
import t3.eldanex.gui.index.options.GeoIndexOptionsPage;
import t3.eldanex.gui.index.options.IndexDefinition;
import t3.eldanex.gui.index.options.IndexOptionsPage;
import t3.utils.document.DocumentNode;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Adds an index, edits one (it is dropped and created again with the new definition), or shows
 * one read-only: its name, its keys as a document ({field: 1, other: -1, text: "text"}), an
 * optional comment, and the general and geo options.
 */
class IndexDialog extends Dialog {

	/**
	 * A button id above the client id base, so buttonPressed can tell Hide apart from OK and
	 * Cancel.
	 */
	private static final int HIDE_ID = IDialogConstants.CLIENT_ID + 1;
	/**
	 * The key kinds offered in the add-key row, written as they appear in the keys JSON; the
	 * string kinds keep their quotes.
	 */
	private static final String[] KEY_KINDS = { "1", "-1", "\"text\"", "\"2dsphere\"", "\"2d\"", "\"hashed\"" };

	private final IndexItem index;
	private final IndexDefinition definition;
	private final Consumer<IndexEvent> onSave;
	private final Consumer<IndexItem> onHide;
	private final IndexOptions options;
	private final IndexOptionsPage optionsPage = new IndexOptionsPage();
	private final GeoIndexOptionsPage geoPage = new GeoIndexOptionsPage();

	private Text nameText;
	private Text keysText;
	private Text commentText;
	private Combo fieldCombo;
	private Combo kindCombo;

	IndexDialog(Shell parent, IndexItem index, IndexDefinition definition, Consumer<IndexEvent> onSave, Consumer<IndexItem> onHide) {
		super(parent);
		this.index = index;
		this.definition = definition;
		this.onSave = onSave;
		this.onHide = onHide;
		// Edits and Cancel never touch the index shown in the tab, because the options pages see
		// this copy through the definition.
		this.options = index.getSpec().copy();
		definition.setOptions(options);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The title follows the mode, and read-only wins over new.
		shell.setText(definition.isReadOnly() ? "Index Details" : definition.isNew() ? "Add Index" : "Edit Index");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		boolean editable = !definition.isReadOnly();

		new Label(area, SWT.NONE).setText("Index name:");
		nameText = new Text(area, SWT.BORDER | SWT.SINGLE);
		nameText.setText(options.getName() == null ? "" : options.getName());
		nameText.setMessage("(generated from the keys)");
		// The name can be typed only for a new index, because saving an existing index replaces
		// the index of that name.
		nameText.setEditable(editable && definition.isNew());
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label keysLabel = new Label(area, SWT.NONE);
		keysLabel.setText("Keys:");
		keysLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		keysText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		keysText.setText(options.getKeysJson());
		keysText.setEditable(editable);
		GridData keysData = new GridData(SWT.FILL, SWT.FILL, true, false);
		keysData.heightHint = 60;
		keysData.widthHint = 500;
		keysText.setLayoutData(keysData);

		// The add-key row and the comment field exist only when the dialog is editable; their
		// fields stay null in read-only mode.
		if (editable) {
			new Label(area, SWT.NONE).setText("Add key:");
			Composite addRow = new Composite(area, SWT.NONE);
			addRow.setLayout(new GridLayout(3, false));
			addRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			fieldCombo = new Combo(addRow, SWT.DROP_DOWN);
			fieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// The suggestions are the paths of the schema's direct children. Without a schema the
			// combo starts empty but still accepts a typed path.
			if (definition.getSchema() != null) {
				for (Object field : definition.getSchema().getChildren()) {
					fieldCombo.add(((DocumentNode) field).getPath());
				}
			}
			kindCombo = new Combo(addRow, SWT.READ_ONLY);
			kindCombo.setItems(KEY_KINDS);
			// The kind starts at ascending (1).
			kindCombo.select(0);
			org.eclipse.swt.widgets.Button add = new org.eclipse.swt.widgets.Button(addRow, SWT.PUSH);
			add.setText("Add");
			add.addListener(SWT.Selection, event -> addKey());

			new Label(area, SWT.NONE).setText("Comment:");
			commentText = new Text(area, SWT.BORDER | SWT.SINGLE);
			commentText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		TabFolder pages = new TabFolder(area, SWT.TOP);
		pages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		Composite general = new Composite(pages, SWT.NONE);
		general.setLayout(new GridLayout());
		// Both pages get the definition, and through it the copied options.
		optionsPage.createContents(definition, general);
		TabItem generalItem = new TabItem(pages, SWT.NONE);
		generalItem.setText("Options");
		generalItem.setControl(general);
		Composite geo = new Composite(pages, SWT.NONE);
		geo.setLayout(new GridLayout());
		geoPage.createContents(definition, geo);
		TabItem geoItem = new TabItem(pages, SWT.NONE);
		geoItem.setText("Geo options");
		geoItem.setControl(geo);
		return area;
	}

	/** Adds the chosen field to the keys document. */
	private void addKey() {
		String field = fieldCombo.getText().trim();
		// An empty field adds nothing.
		if (field.isEmpty()) {
			return;
		}
		// The all-fields entry becomes the wildcard key "$**": 1 whatever kind is chosen. Any
		// other field is quoted with the chosen kind: name with -1 gives "name": -1.
		String value = field.equals(IndexManagerTab.ALL_FIELDS_KEY) ? "\"$**\": 1" : "\"" + field + "\": " + kindCombo.getText();
		String keys = keysText.getText().trim();
		// Blank keys, or {}, start a new document such as { "name": -1 }.
		if (keys.isEmpty() || keys.equals("{}")) {
			keysText.setText("{ " + value + " }");
		} else if (keys.endsWith("}")) {
			// Otherwise the key goes before the closing brace: { "a": 1 } plus "b": -1 gives {
			// "a": 1, "b": -1 }. Text that does not end in } is left as it is.
			keysText.setText(keys.substring(0, keys.length() - 1).stripTrailing() + ", " + value + " }");
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Read-only mode has one Close button with the OK id, and okPressed just closes in this
		// mode.
		if (definition.isReadOnly()) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
			return;
		}
		// The Hide button appears only with a hide callback and when the definition supports
		// hiding; its label follows the index's current hidden flag.
		if (onHide != null && definition.isHiddenSupported()) {
			createButton(parent, HIDE_ID, index.getSpec().isHidden() ? "Unhide Index" : "Hide Index", false);
		}
		createButton(parent, IDialogConstants.OK_ID, definition.isNew() ? "Create Index" : "Save (Drop and Create)", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == HIDE_ID) {
			// Hands over the original index, not the edited copy, and closes without saving other
			// edits.
			onHide.accept(index);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		// Without onSave the dialog just closes, as in read-only mode.
		if (definition.isReadOnly() || onSave == null) {
			super.okPressed();
			return;
		}
		Document keys;
		try {
			// Any parse error keeps the dialog open with an example of the expected form.
			keys = JsonDocumentReader.parse(keysText.getText());
		} catch (RuntimeException e) {
			MessageDialogs.showErrorDialog(getShell(), "Invalid keys", "The keys must be a document such as { name: 1, date: -1 }.");
			return;
		}
		// A null result or an empty document is refused.
		if (keys == null || keys.isEmpty()) {
			MessageDialogs.showErrorDialog(getShell(), "Invalid keys", "Add at least one key field.");
			return;
		}
		// A failing options page keeps the dialog open, and nothing further is shown here.
		if (!optionsPage.validate()) {
			return;
		}
		// The keys are written back as JSON produced from the parsed document, not as the text
		// typed.
		options.setKeysJson(keys.toJson());
		String name = nameText.getText().trim();
		// A blank name is stored as null, so no name goes to the server.
		options.setName(name.isEmpty() ? null : name);
		IndexItem result = new IndexItem();
		result.setSpec(options);
		// A blank comment becomes null in the event.
		String comment = commentText == null ? null : commentText.getText().trim();
		// Saving an existing index drops it and creates it again under its name.
		onSave.accept(new IndexEvent(result, comment == null || comment.isEmpty() ? null : comment, !definition.isNew()));
		// The dialog closes only after onSave has run.
		super.okPressed();
	}

}
