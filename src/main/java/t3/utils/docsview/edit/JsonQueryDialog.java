/*
 * Collects the query of a delete and, when the session offers it, whether the deleted documents go
 * to the collection history. Setters called before open choose the starting text. okPressed
 * validates the query, writes the check box back to the session and keeps the text for getQuery.
 */
package t3.utils.docsview.edit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.core.operations.DbSession;
import t3.utils.docsview.dialogs.JsonTextDialog;
import t3.utils.docsview.dialogs.JsonValidator;

/**
 * The delete dialog: the query selecting the documents to delete, starting from the view's search
 * query or from the selected documents, and whether the deletion is added to the collection history.
 */
public class JsonQueryDialog extends JsonTextDialog {

	private final DbSession session;
	private String projection = "";
	private String text = "";
	private EditScope scope = EditScope.SELECTION;
	private String query = "";
	private Text queryText;
	private Button historyButton;

	public JsonQueryDialog(Shell parentShell, JsonValidator validator, DbSession session) {
		super(parentShell, validator);
		this.session = session;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Delete Documents");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// With scope SEARCH_QUERY, or with no selection text, the field starts with projection;
		// otherwise with text, e.g. scope SELECTION and text "{_id: 1}" shows "{_id: 1}".
		String start = scope == EditScope.SEARCH_QUERY || text.isEmpty() ? projection : text;
		queryText = createJsonField(area, "Delete the documents matching:", start, 8);
		// The check box exists only when the session has a history option, and it is disabled
		// unless the collection is known and recordable.
		if (session != null && session.hasHistoryOption()) {
			historyButton = new Button(area, SWT.CHECK);
			historyButton.setText("Add documents deleted through this operation to Collection History.");
			historyButton.setSelection(session.isHistoryChecked());
			historyButton.setEnabled(session.isCollectionKnown() && session.isRecordable());
		}
		return area;
	}

	@Override
	protected void okPressed() {
		// A blank query passes this check.
		if (!check("The query", queryText.getText(), true)) {
			return;
		}
		query = queryText.getText();
		// historyButton stays null when the check box was not created; the session's choice is
		// then left as it was.
		if (historyButton != null) {
			session.setChecked(historyButton.getSelection());
		}
		super.okPressed();
	}

	/** The view's search query. */
	public void setProjection(String projection) {
		this.projection = projection == null ? "" : projection;
	}

	/** The query of the selected documents. */
	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public void setScope(EditScope scope) {
		this.scope = scope;
	}

	public String getQuery() {
		return query;
	}
}
