/*
 * A JFace dialog that collects a new collection's name and creation options. createDialogArea lays
 * out one label and one input per row in a two-column grid. okPressed reads and checks every input
 * in turn and copies it into a value field. Only if all inputs pass does it close the dialog;
 * otherwise it shows the first error and stays open. The getters return these copies, so they
 * still hold after the widgets are disposed. Before a successful OK they are null or false.
 */
package t3.eldanex.gui.dialogs;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.MongoServerConnection;

/**
 * Add Collection: the name of the new collection and the options it is created with. Every option
 * is optional; a capped collection needs its size, a time series collection its time field.
 * Getters give null for an option that was left empty.
 */
public class CollectionDialog extends Dialog {

	/**
	 * The connection is used only for its name in the title.
	 */
	private final MongoServerConnection connection;
	private final String database;
	private Text name;
	private Button capped;
	private Text size;
	private Text max;
	private Text timeField;
	private Text metaField;
	private Combo granularity;
	private Text expireAfter;
	private Text validator;
	private Text collation;
	private Button clustered;

	/**
	 * These are filled only by okPressed and hold the entered options after the dialog closes.
	 */
	private String nameValue;
	private boolean cappedValue;
	private Long sizeValue;
	private Long maxValue;
	private String timeFieldValue;
	private String metaFieldValue;
	private String granularityValue;
	private Long expireAfterValue;
	private Document validatorValue;
	private String collationValue;
	private boolean clusteredValue;

	public CollectionDialog(Shell parent, MongoServerConnection connection, String database) {
		super(parent);
		this.connection = connection;
		this.database = database;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Collection to " + database + " (" + connection.getName() + ")");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Each row is a label in the first column and its input in the second.
		area.setLayout(new GridLayout(2, false));
		name = text(area, "Collection name:");
		capped = check(area, "Capped collection");
		size = text(area, "Size of a capped collection (bytes):");
		max = text(area, "Maximum documents of a capped collection:");
		timeField = text(area, "Time series: time field:");
		metaField = text(area, "Time series: meta field:");
		// Granularity uses a read-only combo, not a text field; its empty first item means no
		// granularity.
		new Label(area, SWT.NONE).setText("Time series: granularity:");
		granularity = new Combo(area, SWT.READ_ONLY);
		granularity.setItems("", "seconds", "minutes", "hours");
		expireAfter = text(area, "Expire documents after (seconds):");
		validator = text(area, "Validator (JSON):");
		collation = text(area, "Collation locale:");
		clustered = check(area, "Clustered by _id");
		return area;
	}

	private static Text text(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		text.setLayoutData(data);
		return text;
	}

	private static Button check(Composite parent, String label) {
		// An empty label fills the first column, so each check box lines up under the inputs.
		new Label(parent, SWT.NONE);
		Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		return button;
	}

	private static String string(Text text) {
		// Input is trimmed, so a field holding only spaces counts as left empty.
		String value = text.getText().trim();
		return value.isEmpty() ? null : value;
	}

	private static Long number(Text text, String what) {
		String value = string(text);
		// An empty number field is not an error; the option is simply absent.
		if (value == null) return null;
		try {
			// Long.valueOf accepts a sign, so "-5" passes; "1.5" and "10k" are rejected.
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			// okPressed shows this message unchanged in the error box.
			throw new IllegalArgumentException(what + " must be a whole number.");
		}
	}

	@Override
	protected void okPressed() {
		// Fields are read top to bottom and the first failure stops the rest. Fields read before
		// it keep their new values, but the dialog stays open.
		try {
			nameValue = string(name);
			if (nameValue == null) throw new IllegalArgumentException("Please enter the name of the collection.");
			cappedValue = capped.getSelection();
			// A size or maximum is kept even when Capped is not checked.
			sizeValue = number(size, "The size");
			maxValue = number(max, "The maximum number of documents");
			// This check runs after the maximum is parsed, so a malformed maximum is reported
			// before a missing size.
			if (cappedValue && sizeValue == null) throw new IllegalArgumentException("A capped collection needs its size.");
			timeFieldValue = string(timeField);
			metaFieldValue = string(metaField);
			// On a read-only combo, getText gives the chosen item; the empty item maps to null.
			granularityValue = granularity.getText().isEmpty() ? null : granularity.getText();
			expireAfterValue = number(expireAfter, "The expiry");
			String json = string(validator);
			// Document.parse throws a RuntimeException on malformed JSON, and the catch below
			// shows its message.
			validatorValue = json == null ? null : Document.parse(json);
			collationValue = string(collation);
			clusteredValue = clustered.getSelection();
		} catch (RuntimeException e) {
			MessageDialog.openError(getShell(), "Add Collection", e.getMessage());
			return;
		}
		// This is reached only when every field was read, and it sets the OK return code and
		// closes the dialog.
		super.okPressed();
	}

	/**
	 * Null until OK succeeds; never empty after it.
	 */
	public String getName() {
		return nameValue;
	}

	/** Capped. */
	public boolean isCapped() {
		return cappedValue;
	}

	/** The size in bytes of a capped collection. */
	public Long getSize() {
		return sizeValue;
	}

	/** The maximum number of documents of a capped collection. */
	public Long getMaxDocuments() {
		return maxValue;
	}

	/** The time field of a time series collection. */
	public String getTimeField() {
		return timeFieldValue;
	}

	/** The meta field of a time series collection. */
	public String getMetaField() {
		return metaFieldValue;
	}

	/** The granularity of a time series collection. */
	public String getGranularity() {
		return granularityValue;
	}

	/** Seconds after which documents expire. */
	public Long getExpireAfterSeconds() {
		return expireAfterValue;
	}

	/** The validator. */
	public Document getValidator() {
		return validatorValue;
	}

	/** The locale of the default collation. */
	public String getCollationLocale() {
		return collationValue;
	}

	/** Clustered by _id. */
	public boolean isClustered() {
		return clusteredValue;
	}
}
