/*
 * Starts an export or import: the user either configures a new one or picks a saved task of the
 * given types. The export constructor puts the options page into the dialog area, while the import
 * constructor opens the wizard when Configure is pressed. The return code tells the caller which
 * path was taken, and after code 2 getResult gives the chosen task.
 */
package t3.utils.export.wizard.pages.dialog;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.tasks.ui.TaskType;
import t3.utils.export.wizard.ImportWizard;
import t3.utils.export.wizard.pages.ExportOptionsPage;

/**
 * The start of an export or import: configure a new one (return 0), or load a saved task of the
 * given types (return 2, see {@link #getResult()}); 1 is cancel.
 */
public class ExportDialog extends Dialog {

    private final ExportOptionsPage optionsPage;
    private final ImportWizard wizard;
    private final Set<TaskType> types;
    private List<DataItem> saved;
    private org.eclipse.swt.widgets.List savedList;
    private DataItem result;

    public ExportDialog(Shell parent, ExportOptionsPage optionsPage, Set<TaskType> types) {
        super(parent);
        this.optionsPage = optionsPage;
        this.wizard = null;
        this.types = types;
    }

    public ExportDialog(Shell parent, ImportWizard wizard, Set<TaskType> types) {
        super(parent);
        this.optionsPage = null;
        this.wizard = wizard;
        this.types = types;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(wizard != null ? "Import" : "Export");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        if (optionsPage != null) {
            optionsPage.createControl(area);
        }
        // The saved tasks are read once, when the area is built, and the list rows are added in
        // the same order, so a selection index maps straight into saved.
        saved = TaskRepository.getInstance().getTasks().stream().filter(t -> types.contains(t.getType())).toList();
        new Label(area, SWT.NONE).setText(saved.isEmpty() ? "No saved tasks of this kind." : "Or load a saved task:");
        savedList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 120;
        data.widthHint = 380;
        savedList.setLayoutData(data);
        saved.forEach(t -> savedList.add(t.getName() + "  (" + t.getType().getDescription() + ")"));
        savedList.addListener(SWT.DefaultSelection, e -> loadSaved());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, wizard != null ? "Configure..." : "Configure", true);
        // 2 is a custom button id and also the return code for a loaded task.
        createButton(parent, 2, "Load task", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == 2) {
            loadSaved();
            return;
        }
        if (buttonId == IDialogConstants.OK_ID) {
            if (optionsPage != null) {
                optionsPage.apply();
            }
            // When the wizard is not finished with OK the dialog stays open; otherwise the OK id
            // becomes the return code and the dialog closes.
            if (wizard != null && new WizardDialog(getShell(), wizard).open() != Window.OK) {
                return;
            }
        }
        setReturnCode(buttonId);
        close();
    }

    private void loadSaved() {
        // With nothing selected, Load task does nothing and the dialog stays open.
        int index = savedList.getSelectionIndex();
        if (index < 0) {
            return;
        }
        result = saved.get(index);
        setReturnCode(2);
        close();
    }

    /** The saved task chosen to load. */
    public DataItem getResult() {
        return result;
    }
}
