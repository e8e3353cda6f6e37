package t3.utils.swt;

import org.eclipse.swt.widgets.Shell;

/**
 * A dialog for choosing the file to save to; asks before an existing file is replaced.
 */
public class SaveFileDialog extends FileDialogBuilder {

	/**
	 * Behaves as FileDialogBuilder: SWT.SAVE style with the overwrite question.
	 */
	public SaveFileDialog(Shell shell, String title) {
		super(shell, title);
	}
}
