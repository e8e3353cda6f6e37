package t3.utils.export.gui.dialogs;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.tasks.ui.TaskType;

/**
 * Picks a saved task of one type to load into the editor.
 */
public class LoadTaskDialog extends Dialog {

    private final TaskType type;
    private List<DataItem> tasks;
    private org.eclipse.swt.widgets.List list;
    private DataItem selected;

    public LoadTaskDialog(Shell parent, TaskType type) {
        super(parent);
        this.type = type;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Load Task");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        tasks = TaskRepository.getInstance().getTasks().stream().filter(t -> t.getType() == type)
                .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).toList();
        new Label(area, SWT.NONE).setText(tasks.isEmpty() ? "There are no saved " + type.getDescription() + " tasks."
                : "Saved " + type.getDescription() + " tasks:");
        list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 360;
        data.heightHint = 220;
        list.setLayoutData(data);
        tasks.forEach(t -> list.add(t.getName()));
        list.addListener(SWT.DefaultSelection, e -> okPressed());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Load", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        int index = list.getSelectionIndex();
        if (index < 0) {
            return;
        }
        selected = tasks.get(index);
        super.okPressed();
    }

    public DataItem getSelectedTask() {
        return selected;
    }
}
