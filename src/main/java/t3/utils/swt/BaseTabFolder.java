package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The tab folder of the application's screens: flat tabs along the top, with a close button on
 * every tab when closeable.
 */
public class BaseTabFolder extends CTabFolder {

	public BaseTabFolder(Composite parent, boolean closeable) {
		// SWT.CLOSE on the folder gives every tab a close button. Without it, no tab has one.
		super(parent, SWT.TOP | SWT.FLAT | (closeable ? SWT.CLOSE : SWT.NONE));
	}

	/** Gives the focus to the content of the selected tab. */
	public void focusActiveItem() {
		CTabItem selected = getSelection();
		if (selected != null) {
			Control control = selected.getControl();
			// An item can outlive its control. Giving focus to a disposed control would throw, so
			// it is skipped.
			if (control != null && !control.isDisposed()) {
				control.setFocus();
			}
		}
	}
}
