/*
 * Collects an update: a query, an update document or pipeline, and the upsert, multi and verbose
 * flags. Setters called before open decide the starting texts and which field gets the focus.
 * createDialogArea builds the fields from them, and okPressed validates both texts and then copies
 * fields and check boxes into the values the getters read.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.history.model.HistoryEntry;

/**
 * The update dialog: a query selecting documents, the update applied to them, and whether to
 * insert a document when none matches (upsert), to update all matches (multi) and to report each
 * update (verbose).
 */
public class QueryDialog extends JsonTextDialog {

	private final boolean pipelineUpdates;
	private final boolean allowMulti;
	private final HistoryEntry entry;
	private String projection = "";
	private String selection = "";
	private String query = "";
	private String update = "{ $set: {} }";
	private QueryFocus focus = QueryFocus.UPDATE;
	private boolean upsert;
	/**
	 * Starts true, but the check box shows it only when allowMulti; with allowMulti false the box
	 * is disabled and unchecked, so OK stores false.
	 */
	private boolean multi = true;
	private boolean verbose;
	private Text queryText;
	private Text updateText;
	private Button upsertButton;
	private Button multiButton;
	private Button verboseButton;

	/**
	 * @param pipelineUpdates whether the server takes an aggregation pipeline as update (4.2 on)
	 * @param allowMulti      whether several documents may be updated
	 * @param entry           where the update goes, for the collection history
	 */
	public QueryDialog(Shell parentShell, JsonValidator validator, boolean pipelineUpdates, boolean allowMulti,
			HistoryEntry entry) {
		super(parentShell, validator);
		this.pipelineUpdates = pipelineUpdates;
		this.allowMulti = allowMulti;
		this.entry = entry;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The target of the history entry is appended to the title; nothing is appended when the
		// entry or its target is null.
		shell.setText("Update Documents" + (entry == null || entry.getTarget() == null ? "" : " - " + entry.getTarget()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// SEARCH_QUERY starts from projection and SELECTION from selection; UPDATE prefers
		// selection and falls back to projection, so with selection "" and projection "{a: 1}" the
		// field shows "{a: 1}".
		String start = focus == QueryFocus.SEARCH_QUERY ? projection : focus == QueryFocus.SELECTION ? selection
				: (!selection.isEmpty() ? selection : projection);
		queryText = createJsonField(area, "Query (documents to update):", start, 5);
		updateText = createJsonField(area, pipelineUpdates ? "Update (document or pipeline):" : "Update:", update, 8);
		upsertButton = new Button(area, SWT.CHECK);
		upsertButton.setText("Upsert (insert a document when none matches)");
		upsertButton.setSelection(upsert);
		multiButton = new Button(area, SWT.CHECK);
		multiButton.setText("Update all matching documents");
		multiButton.setSelection(multi && allowMulti);
		multiButton.setEnabled(allowMulti);
		verboseButton = new Button(area, SWT.CHECK);
		verboseButton.setText("Report the result in detail");
		verboseButton.setSelection(verbose);
		(focus == QueryFocus.UPDATE ? updateText : queryText).setFocus();
		return area;
	}

	@Override
	protected void okPressed() {
		// The query may be blank, the update may not; the query is checked first, so when both are
		// invalid only the query's error is shown.
		if (!check("The query", queryText.getText(), true) || !check("The update", updateText.getText(), false)) {
			return;
		}
		// Values are copied only after both checks pass, so a rejected OK leaves the getters
		// returning the earlier values.
		query = queryText.getText();
		update = updateText.getText();
		upsert = upsertButton.getSelection();
		multi = multiButton.getSelection();
		verbose = verboseButton.getSelection();
		super.okPressed();
	}

	public void setProjection(String projection) {
		// Null becomes "" so the isEmpty test in createDialogArea never meets null.
		this.projection = projection == null ? "" : projection;
	}

	public void setSelection(String selection) {
		this.selection = selection == null ? "" : selection;
	}

	public void setFocus(QueryFocus focus) {
		this.focus = focus;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getQuery() {
		return query;
	}

	public String getUpdate() {
		return update;
	}

	public boolean isUpsert() {
		return upsert;
	}

	public boolean isMulti() {
		return multi;
	}

	public boolean isVerbose() {
		return verbose;
	}
}
