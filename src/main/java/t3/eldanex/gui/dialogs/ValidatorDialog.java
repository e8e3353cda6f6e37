/*
 * Edits a collection's validator, validation level and validation action. Callers should call
 * setSettings and load before opening, because the title and the initial widget values are read
 * from them while the dialog is created. The area shows the validator as indented JSON above two
 * read-only combos. okPressed turns the text back into a Document and takes the combo texts. Only
 * on success does it store a new ValidatorInfo in result and close; on a parse error it stays
 * open.
 */
package t3.eldanex.gui.dialogs;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.MongoServerConnection;

/**
 * Edits the document validation of a collection: the validator (a JSON query document), the
 * validation level and the validation action. OK gives the result; saving it is the caller's.
 */
public class ValidatorDialog extends Dialog {

	/**
	 * These are the only choices the read-only combos offer.
	 */
	private static final String[] LEVELS = { "off", "strict", "moderate" };
	private static final String[] ACTIONS = { "error", "warn" };

	private final MongoServerConnection connection;
	private final String database;
	private String collection;
	/**
	 * Starting with the defaults lets the area be built even when load is never called.
	 */
	private ValidatorInfo loaded = new ValidatorInfo();
	private ValidatorInfo result;
	private Text validator;
	private Combo level;
	private Combo action;

	public ValidatorDialog(Shell parent, MongoServerConnection connection, String database) {
		super(parent);
		this.connection = connection;
		this.database = database;
		// The dialog is resizable, so the multi-line validator field, which grabs both directions,
		// grows with it.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** The collection whose validation is edited. */
	public void setSettings(String collection) {
		// Call this before open, since the title reads it.
		this.collection = collection;
	}

	public void load(ValidatorInfo info) {
		// The info's validator must not be null, because createDialogArea calls toJson on it;
		// fromOptions and failed both supply one.
		this.loaded = info;
	}

	/** The validation as entered; null until OK was pressed. */
	public ValidatorInfo getResult() {
		return result;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Validator of " + database + "." + collection + " (" + connection.getName() + ")");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label label = new Label(area, SWT.NONE);
		label.setText("Validator (a query document):");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		validator = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.widthHint = 500;
		data.heightHint = 250;
		validator.setLayoutData(data);
		// An empty validator shows as "{}".
		validator.setText(loaded.validator.toJson(JsonWriterSettings.builder().indent(true).build()));
		level = combo(area, "Validation level:", LEVELS, loaded.level);
		action = combo(area, "Validation action:", ACTIONS, loaded.action);
		return area;
	}

	private static Combo combo(Composite parent, String text, String[] items, String value) {
		new Label(parent, SWT.NONE).setText(text);
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setItems(items);
		combo.setText(value);
		return combo;
	}

	@Override
	protected void okPressed() {
		// A fresh object is filled, so the loaded info is left unchanged and can still be compared
		// with the result.
		ValidatorInfo entered = new ValidatorInfo();
		try {
			String json = validator.getText().trim();
			// Blank text becomes an empty document, meaning no validator, rather than a parse
			// error.
			entered.validator = json.isEmpty() ? new Document() : Document.parse(json);
		} catch (RuntimeException e) {
			// The dialog stays open and result remains null.
			MessageDialog.openError(getShell(), "Validator", "The validator is not a valid JSON document: " + e.getMessage());
			return;
		}
		// The level and action are taken as the combos show them, without further checks.
		entered.level = level.getText();
		entered.action = action.getText();
		// result is set just before closing; Cancel leaves it null.
		result = entered;
		super.okPressed();
	}
}
