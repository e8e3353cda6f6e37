package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * A bar that shows work in progress: a progress bar across the panel (moving without end unless
 * determinate) and, when asked for, a message beside it.
 */
public class PanelComposite extends Composite {

	public PanelComposite(Composite parent, int style, boolean determinate, boolean showMessage, String message) {
		super(parent, style);
		// A second column only when a message label follows, so the bar has the row to itself
		// otherwise.
		setLayout(GridLayoutBuilder.create().columns(showMessage ? 2 : 1).margins(2, 2).build());
		// SMOOTH for a bar that shows a value. INDETERMINATE animates without one.
		ProgressBar progressBar = new ProgressBar(this, SWT.HORIZONTAL | (determinate ? SWT.SMOOTH : SWT.INDETERMINATE));
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (showMessage) {
			Label messageLabel = new Label(this, SWT.NONE);
			// SWT labels reject null text, so a null message is shown as empty.
			messageLabel.setText(message == null ? "" : message);
		}
	}
}
