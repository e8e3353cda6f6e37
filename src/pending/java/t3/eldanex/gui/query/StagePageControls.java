package t3.eldanex.gui.query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** The paging row below the results: previous and next page, the page shown, and refresh. */
class StagePageControls extends Composite {

	final AggregationEditor editor;
	private final Label pageLabel;
	private final Button previous;
	private final Button next;

	StagePageControls(AggregationEditor editor, Composite parent) {
		super(parent, SWT.NONE);
		this.editor = editor;
		setLayout(new GridLayout(4, false));
		previous = new Button(this, SWT.PUSH);
		previous.setText("<");
		pageLabel = new Label(this, SWT.NONE);
		pageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		next = new Button(this, SWT.PUSH);
		next.setText(">");
		Button refresh = new Button(this, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(new RefreshSelectionListener(this));
		previous.addListener(SWT.Selection, event -> showPage(editor.pageView.getPage() - 1));
		next.addListener(SWT.Selection, event -> showPage(editor.pageView.getPage() + 1));
		update(0, 0);
	}

	private void showPage(int page) {
		new PageSelectionListener(this, new StagePage(page)).widgetSelected(null);
	}

	/** Shows which page of how many is shown. */
	void update(int page, int pages) {
		if (isDisposed()) {
			return;
		}
		pageLabel.setText(pages == 0 ? "No results" : "Page " + (page + 1) + " of " + pages);
		previous.setEnabled(page > 0);
		next.setEnabled(page + 1 < pages);
		layout(true);
	}
}
