/*
 * Modal dialog that shows one source _id beside every target _id that matched it on a key, along
 * with the two side labels and the document counts. setMatchResult and setComparison must be
 * called before open: createDialogArea reads them once to fill the table and labels, and later
 * calls do not change the widgets already shown.
 */
package app.docs.compare.tree;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.utils.connman.MongoServerConnection;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.MatchResult;

/**
 * Dialog used to display the details of the differences between a given left side document and potential right side ones.
 *
 */
public class MultipleMatchDialog extends Dialog {

    private MatchResult matchResult;
    private MongoServerConnection leftDocument;
    private MongoServerConnection rightDocument;
    private CompareRowBase comparison;
    private Label leftLabel;
    private Label rightLabel;
    private Label counts;

	/**
	 * Constructor
	 *
	 * @param parentShell The parent shell for this dialog
	 */
	public MultipleMatchDialog(final Shell parentShell) {
		super(parentShell);
		// With blocking on, open() does not return until the dialog is closed.
		this.setBlockOnOpen(true);
		// The dialog is modal to the application, has a title bar and close box, and can be
		// resized.
		this.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Multiple Match - Differences");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
        // The only button is Close, and it carries OK_ID, so closing through it returns the OK
        // code.
        this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);
		// Two equal-width columns put the source and target labels side by side; the table and the
		// counts label span both columns.
		panel.setLayout(new GridLayout(2, true));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred size of the area, which sets the dialog's initial size.
		data.widthHint = 700;
		data.heightHint = 320;
		panel.setLayoutData(data);

		leftLabel = new Label(panel, SWT.NONE);
		leftLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		rightLabel = new Label(panel, SWT.NONE);
		rightLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Table table = new Table(panel, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.horizontalSpan = 2;
		table.setLayoutData(tableData);
		new TableColumn(table, SWT.LEFT).setText("Source _id");
		new TableColumn(table, SWT.LEFT).setText("Matching target _id");
		// Both columns get the same width, 330 pixels each.
		for (TableColumn column : table.getColumns()) {
			column.setWidth(330);
		}
		counts = new Label(panel, SWT.NONE);
		GridData countData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		countData.horizontalSpan = 2;
		counts.setLayoutData(countData);

		// Without a match result the table stays empty and populateDetails leaves the labels
		// blank.
		if (matchResult != null) {
			boolean first = true;
			// Only the first row carries the source id, so it appears once. For example, source 7
			// matching targets a and b gives rows (7, a) and ("", b).
			for (Object targetId : matchResult.getTargetIds()) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] { first ? String.valueOf(matchResult.getSourceId()) : "",
						String.valueOf(targetId) });
				first = false;
			}
		}
		// Runs after the labels exist, because it writes into them.
		populateDetails();
		return panel;
	}

	protected void populateDetails() {
        // Both values are needed, since the counts text reads the comparison as well as the match
        // result.
        if (matchResult == null || comparison == null) {
            return;
        }
        Pair<String, String> labels = matchResult.getLabels();
        leftLabel.setText("Source: " + labels.getFirst());
        rightLabel.setText("Target: " + labels.getSecond());
        // Example: key email with 3 target ids and 100 source and 98 target documents compared
        // reads "Key email matches 3 target documents (100 source and 98 target documents
        // compared)."
        counts.setText("Key " + matchResult.getKey() + " matches " + matchResult.getTargetIds().size()
                + " target documents (" + comparison.getLeftCount() + " source and " + comparison.getRightCount()
                + " target documents compared).");
	}

	public void setMatchResult(MatchResult matchResult) {
		this.matchResult = matchResult;
	}

    public void setLeftDocument(MongoServerConnection leftDocument) {
        this.leftDocument = leftDocument;
    }

    public void setRightDocument(MongoServerConnection rightDocument) {
        this.rightDocument = rightDocument;
    }

    public MongoServerConnection getLeftDocument() {
        return leftDocument;
    }

    public MongoServerConnection getRightDocument() {
        return rightDocument;
    }

    public void setComparison(CompareRowBase comparison) {
        this.comparison = comparison;
    }
}
