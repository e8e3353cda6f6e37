package t3.utils.gui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal OK/Cancel dialog whose contents and result a model gives: the model builds the
 * controls, says when its input is complete (OK is enabled only then) and takes the values over
 * on OK, before the controls are disposed.
 */
public class ModelDialog extends Dialog {

	/** What a model dialog shows and collects. */
	public interface Model {
		String getTitle();

		/** Builds the controls; changed is to be run whenever the input changes. */
		void createContents(Composite parent, Runnable changed);

		boolean isComplete();

		/** Takes the values over from the controls. */
		void commit();
	}

	private final Model model;

	public ModelDialog(Shell parent, Model model) {
		super(parent);
		this.model = model;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(model.getTitle());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// updateOk is the change callback. Calls made before the buttons exist find no OK button
		// and do nothing.
		model.createContents(area, this::updateOk);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK gets its first enabled state once the buttons exist.
		updateOk();
	}

	private void updateOk() {
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(model.isComplete());
		}
	}

	@Override
	protected void okPressed() {
		// commit runs before super.okPressed closes the dialog and disposes the controls it reads
		// from.
		model.commit();
		super.okPressed();
	}
}
