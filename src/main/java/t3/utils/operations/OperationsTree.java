package t3.utils.operations;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.jobs.JobRunner;
import t3.utils.jobs.ProgressJob;

/**
 * The list of the background operations of the task bar: each running job with its progress. The
 * list follows the job runner while it is shown.
 */
public class OperationsTree extends Composite {

	/**
	 * Refresh period; refreshes are skipped while the list is hidden.
	 */
	static final int REFRESH_MILLIS = 500;

	private final JobRunner jobs;
	private final Table table;
	private List<ProgressJob> shown = List.of();
	private Consumer<ProgressJob> selectionListener = job -> {
	};

	public OperationsTree(Composite parent, int style, JobRunner jobs) {
		super(parent, style);
		this.jobs = jobs;
		setLayout(new FillLayout());
		table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.LEFT).setText("Operation");
		new TableColumn(table, SWT.RIGHT).setText("Progress");
		table.getColumn(0).setWidth(220);
		table.getColumn(1).setWidth(80);
		// The listener gets null when no row is selected.
		table.addListener(SWT.Selection, e -> selectionListener.accept(getSelection().orElse(null)));
		refresh();
		schedule();
	}

	/** Whoever shows the details of the selected operation. */
	public void setSelectionListener(Consumer<ProgressJob> listener) {
		this.selectionListener = listener;
	}

	public Optional<ProgressJob> getSelection() {
		int index = table.getSelectionIndex();
		// Checked against shown as well, since the table and the list could differ in size.
		return index < 0 || index >= shown.size() ? Optional.empty() : Optional.of(shown.get(index));
	}

	/** Shows the jobs that run now; the selected job stays selected while it runs. */
	public void refresh() {
		if (table.isDisposed()) {
			return;
		}
		// Taken before the list is replaced, so the selection follows the job object, not the row
		// index.
		ProgressJob selected = getSelection().orElse(null);
		shown = jobs.getJobs();
		// Reuses rows and adds or removes only the difference.
		table.setItemCount(shown.size());
		for (int i = 0; i < shown.size(); i++) {
			ProgressJob job = shown.get(i);
			TableItem item = table.getItem(i);
			item.setText(0, job.getTitle());
			// Integer percent: 3 of 8 shows "37 %". A total of 0 or less shows nothing.
			item.setText(1, job.getTotal() > 0 ? (100 * job.getCurrent() / job.getTotal()) + " %" : "");
			// Compared by identity.
			if (job == selected) {
				table.select(i);
			}
		}
	}

	private void schedule() {
		// Rearms itself after each run until the widget is disposed. A hidden list keeps the timer
		// but skips the refresh.
		getDisplay().timerExec(REFRESH_MILLIS, () -> {
			if (!isDisposed()) {
				if (isVisible()) {
					refresh();
				}
				schedule();
			}
		});
	}
}
