/*
 * Shows one ProgressJob's title above its reported detail lines, or a hint when given null.
 * PanelFactory wires show() as the OperationsTree selection listener, which passes null when
 * nothing is selected. The job passed last is kept for getJob().
 */
package t3.utils.operations.panel;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.jobs.ProgressJob;
import t3.utils.swt.GridDataBuilder;

/** The details of one background operation: its title and what it reported. */
public class OperationsDetails extends Composite {

	private final Label title;
	private final Text details;
	private ProgressJob job;

	public OperationsDetails(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
		title = new Label(this, SWT.WRAP);
		title.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
		details = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		details.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
		show(null);
	}

	/** Shows the operation, or a hint when none is selected. */
	public void show(ProgressJob job) {
		// Recorded before the disposal check, so getJob() reflects the last call even once the
		// widgets are gone.
		this.job = job;
		if (isDisposed()) {
			return;
		}
		title.setText(job == null ? "Select an operation to see its details." : job.getTitle());
		// Detail lines are joined with the platform line separator; a null job clears the text.
		details.setText(job == null ? "" : String.join(System.lineSeparator(), job.getDetails()));
		layout(true);
	}

	/** The operation shown. */
	public Optional<ProgressJob> getJob() {
		return Optional.ofNullable(job);
	}
}
