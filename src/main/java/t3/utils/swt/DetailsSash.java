package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The split panes of the application (a {@link SashForm}): the main window's tree/editor split,
 * the editor area's tab splits and the detail panes of dialogs.
 */
public class DetailsSash extends SashForm {

	/**
	 * The style picks the split direction, such as SWT.HORIZONTAL or SWT.VERTICAL.
	 */
	public DetailsSash(Composite parent, int style) {
		super(parent, style);
	}
}
