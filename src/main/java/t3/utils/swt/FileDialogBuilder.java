package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog for choosing a file to write; asks before an existing file is replaced.
 */
public class FileDialogBuilder extends AbstractFileDialog {

	public FileDialogBuilder(Shell shell, String title) {
		// SWT.SAVE, together with setOverwrite(true) in openPath, makes the dialog confirm
		// replacing an existing file.
		super(shell, title, SWT.SAVE);
	}

	/** The chosen path, or null when cancelled. */
	public String open() {
		return openPath();
	}
}
