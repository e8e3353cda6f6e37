package t3.utils.export.ui.wizard.dialog;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.model.DataItem;
import t3.tasks.ui.TaskType;
import t3.utils.export.gui.dialogs.LoadTaskDialog;
import t3.utils.gui.wizard.AppWizardDialog;

/**
 * The wizard dialog of an export or import, with a "Load Task..." button besides: it closes the
 * wizard with {@link #LOAD_TASK_ID} when a saved task of the given types was picked instead
 * (see {@link #getTaskDefinition()}).
 */
public class ExportWizardDialog extends AppWizardDialog {

	/**
	 * Callers compare the result of open() with this id to tell a loaded task from Finish or
	 * Cancel.
	 */
	public static final int LOAD_TASK_ID = 2;

	private final Set<TaskType> types;
	private DataItem taskDefinition;

	public ExportWizardDialog(Shell parent, IWizard wizard, Set<TaskType> types) {
		super(parent, wizard);
		this.types = types;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the wizard's own buttons, so it comes first in the button bar.
		createButton(parent, LOAD_TASK_ID, "Load Task...", false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Every other button keeps the wizard dialog's own handling.
		if (buttonId != LOAD_TASK_ID) {
			super.buttonPressed(buttonId);
			return;
		}
		LoadTaskDialog load = new LoadTaskDialog(getShell(), types);
		// Cancelling the load dialog, or OK with nothing selected, leaves the wizard open as it
		// was.
		if (load.open() == IDialogConstants.OK_ID && load.getSelectedTask() != null) {
			taskDefinition = load.getSelectedTask();
			setReturnCode(LOAD_TASK_ID);
			close();
		}
	}

	/** The saved task picked with "Load Task...". */
	public DataItem getTaskDefinition() {
		// Null unless the dialog closed with LOAD_TASK_ID.
		return taskDefinition;
	}
}
