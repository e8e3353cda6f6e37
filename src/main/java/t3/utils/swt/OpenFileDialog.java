package t3.utils.swt;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog for choosing an existing file to read.
 */
public class OpenFileDialog extends AbstractFileDialog {

	public OpenFileDialog(Shell shell, String title) {
		super(shell, title, SWT.OPEN);
	}

	/** The chosen file, or null when cancelled. */
	public File open() {
		String path = openPath();
		// The chosen path is only wrapped. Whether the file exists is not checked here.
		return path == null ? null : new File(path);
	}
}
