/*
 * Asks which documents a field is removed from and whether the query's skip and limit are kept.
 * The builder passes in the field name, the query and whether skip and limit exist.
 * createDialogArea shows three radio buttons and two check boxes, and okPressed copies their state
 * into fields the getters read after the dialog closed.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.collection.history.HistoryOptions;

/**
 * Asks which documents a field is removed from: the selected document (0), all documents of the
 * collection (1) or the documents of the view's query (2), keeping its skip and limit if wanted.
 */
public class ReplaceChoiceDialog extends Dialog {

	private final String fieldName;
	private final String query;
	private final boolean withLimit;
	private final boolean withSkip;
	private HistoryOptions historyOptions;
	private Button[] choices;
	private Button skipButton;
	private Button limitButton;
	/**
	 * Index of the chosen radio button: 0 the selected document, 1 the whole collection, 2 the
	 * query; it stays 0 until OK.
	 */
	private int selection = 0;
	private boolean keepSkip;
	private boolean keepLimit;

	/**
	 * Package-private, so dialogs are made through ReplaceChoiceDialogBuilder.
	 */
	ReplaceChoiceDialog(Shell parentShell, String fieldName, String query, boolean withLimit, boolean withSkip) {
		super(parentShell);
		this.fieldName = fieldName;
		this.query = query;
		this.withLimit = withLimit;
		this.withSkip = withSkip;
	}

	public void setExecutionContext(HistoryOptions historyOptions) {
		this.historyOptions = historyOptions;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Remove Field");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		new Label(area, SWT.NONE).setText("Remove field '" + fieldName + "' from:");
		// A null or blank query disables the third choice, so it cannot be picked.
		boolean hasQuery = query != null && !query.isBlank();
		choices = new Button[] { new Button(area, SWT.RADIO), new Button(area, SWT.RADIO), new Button(area, SWT.RADIO) };
		choices[0].setText("The selected document only");
		choices[1].setText("All documents in the collection");
		choices[2].setText("Documents matching the query " + (hasQuery ? query : "(no query)"));
		choices[2].setEnabled(hasQuery);
		choices[0].setSelection(true);
		skipButton = new Button(area, SWT.CHECK);
		skipButton.setText("Keep the skip of the query");
		// A disabled check box starts unchecked and cannot be toggled, so keepSkip or keepLimit
		// comes out false when the query has no skip or limit.
		skipButton.setEnabled(withSkip);
		limitButton = new Button(area, SWT.CHECK);
		limitButton.setText("Keep the limit of the query");
		limitButton.setEnabled(withLimit);
		return area;
	}

	@Override
	protected void okPressed() {
		// Stores the index of the checked radio button; if several were checked, the last one
		// wins.
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].getSelection()) {
				selection = i;
			}
		}
		keepSkip = skipButton.getSelection();
		keepLimit = limitButton.getSelection();
		super.okPressed();
	}

	public int getSelection() {
		return selection;
	}

	public boolean keepSkip() {
		return keepSkip;
	}

	public boolean keepLimit() {
		return keepLimit;
	}

	public HistoryOptions getExecutionContext() {
		return historyOptions;
	}
}
