package t3.utils.docsview.dialogs;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog a new document (or an array of documents) is typed in as JSON. OK hands the text to
 * the submit action; the outcome of the insert is shown when the dialog opens again.
 */
public class InsertDocumentDialog extends JsonTextDialog {

	private final boolean allowMongoSyntax;
	private Consumer<String> submit;
	/**
	 * The field starts as an empty object with a blank indented line, or with the last JSON kept.
	 */
	private String json = "{\n    \n}";
	private String result;
	private Text text;

	public InsertDocumentDialog(Shell parentShell, JsonValidator validator, boolean allowMongoSyntax) {
		super(parentShell, validator);
		this.allowMongoSyntax = allowMongoSyntax;
	}

	/** What runs with the typed JSON when the user confirms. */
	public void onSubmit(Consumer<String> submit) {
		this.submit = submit;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Insert Document");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		text = createJsonField(area, "Document (JSON):", json, 14);
		// The outcome of the previous insert, shown only once setResult has given one.
		if (result != null) {
			new Label(area, SWT.WRAP).setText(result);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		if (!check("The document", text.getText(), false)) {
			return;
		}
		// Kept so that reopening shows the same text, for example after a failed insert.
		json = text.getText();
		// The dialog closes before the submit action runs, so its outcome appears at the next
		// open.
		super.okPressed();
		if (submit != null) {
			submit.accept(json);
		}
	}

	/** Records the outcome of the last insert: the JSON inserted (null after a failure) and a message. */
	public void setResult(String insertedJson, String message) {
		this.result = message;
		// After a failure the typed text stays; after a success the inserted JSON replaces it.
		if (insertedJson != null) {
			this.json = insertedJson;
		}
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}

	public String getResult() {
		return result;
	}

	public boolean isMongoSyntaxAllowed() {
		return allowMongoSyntax;
	}
}
