package app.docs.compare.tree;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.docs.model.CompareRowBase;
import t3.docs.model.MatchResult;
import app.utils.connman.Connection2;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.connection.BaseDialog2;
import t3.utils.swt.GridDataBuilder;

/**
 * Dialog used to display the details of the differences between a given left side document and potential right side ones.
 *
 */
public class MultipleMatchDialog extends BaseDialog2 {

    private MatchResult matchResult;
    private ComparisonDetailsPanel detailsPanel;
    private Connection2 leftDocument;
    private Connection2 rightDocument;
    private CompareRowBase comparison;


	/**
	 * Constructor
	 *
	 * @param parentShell The parent shell for this dialog
	 */
	public MultipleMatchDialog(final Shell parentShell) {
		super(parentShell);
		// Opening blocks until the dialog closes.
		this.setBlockOnOpen(true);
		this.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        setDialogTitle("Multiple Match - Differences");
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {

        // The Legend link sits at the left of the button bar, before the extra buttons and the
        // Close button.
        Link link = new Link(parent, SWT.PUSH);
        link.setText("<a>Legend</a>");
        link.setLayoutData(GridDataBuilder.gridData().align(SWT.LEFT, SWT.CENTER).build());
        link.addSelectionListener(new LegendLinkListener(this));

		this.createExtraButtons(parent);
        // Close is bound to OK_ID and is the default button.
        this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		// Preferred size 900 by 400, growing with the dialog.
		panel.setLayoutData(GridDataBuilder.gridData().grab(true, true).size(900, 400).build());
		panel.setLayout(LayoutFactory.columns(1));

		// The panel with the details
		this.detailsPanel = new ComparisonDetailsPanel(panel);
		this.detailsPanel.setLayoutData(GridDataBuilder.gridData().grab(true, true).build());
		// The setters must be called before the dialog opens; values set later do not reach the
		// details panel.
		this.detailsPanel.setLeftDocument(this.leftDocument);
		this.detailsPanel.setRightDocument(this.rightDocument);
		this.detailsPanel.setComparison(this.comparison);
		this.detailsPanel.setMatchResult(this.matchResult);

		return panel;
	}

	@Override
	protected void populateDetails() {
        // Needs matchResult and comparison to be set, or this throws.
        Pair<String, String> labels = matchResult.getLabels();
        detailsPanel.setLeftLabel(labels.getFirst());
        detailsPanel.setRightLabel(labels.getSecond());
        detailsPanel.setCounts(
                comparison.getLeftCount(),
                comparison.getRightCount());
	}

	@Override
	protected void afterOpen() {
		super.afterOpen();
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control control = super.createButtonBar(parent);
        // The bar fills the width so the link can stay left while the buttons sit right.
        control.setLayoutData(GridDataBuilder.buttonBar()
                .align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        return control;
    }

	public void setMatchResult(MatchResult matchResult) {
		this.matchResult = matchResult;
	}

    public void setLeftDocument(Connection2 leftDocument) {
        this.leftDocument = leftDocument;
    }

    public void setRightDocument(Connection2 rightDocument) {
        this.rightDocument = rightDocument;
    }

    public void setComparison(CompareRowBase comparison) {
        this.comparison = comparison;
    }

}
