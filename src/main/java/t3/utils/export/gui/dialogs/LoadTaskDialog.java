/*
 * Shows a modal list of saved tasks whose type is in a given set and returns the one the user
 * picks. The tasks are fetched from the TaskRepository singleton when the dialog area is built,
 * filtered by type and sorted by name, and they fill the list widget in that same order. okPressed
 * relies on that order, because it maps the list's selection index straight back to a task. After
 * the dialog closes, getSelectedTask gives the chosen task, or null if nothing was loaded.
 */
package t3.utils.export.gui.dialogs;

import java.util.List;
import java.util.Set;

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

    private final Set<TaskType> types;
    private List<DataItem> tasks;
    private org.eclipse.swt.widgets.List list;
    private DataItem selected;

    public LoadTaskDialog(Shell parent, TaskType type) {
        // Set.of throws a NullPointerException on a null type, so a type must be given.
        this(parent, Set.of(type));
    }

    /** Lists the saved tasks of any of the given types. */
    public LoadTaskDialog(Shell parent, Set<TaskType> types) {
        super(parent);
        this.types = types;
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
        // The sort ignores case, so "alpha" comes before "Beta". The list widget is filled in this
        // same order, which lets okPressed use the selection index as an index into tasks.
        tasks = TaskRepository.getInstance().getTasks().stream().filter(t -> types.contains(t.getType()))
                .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).toList();
        // The type's description appears in the label only when exactly one type is asked for. For
        // example, a single type described as "Export" gives "Saved Export tasks:", while two
        // types give "Saved tasks:".
        String kind = types.size() == 1 ? types.iterator().next().getDescription() + " " : "";
        new Label(area, SWT.NONE).setText(tasks.isEmpty() ? "There are no saved " + kind + "tasks."
                : "Saved " + kind + "tasks:");
        list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 360;
        data.heightHint = 220;
        list.setLayoutData(data);
        tasks.forEach(t -> list.add(t.getName()));
        // A double-click or Enter on an item loads it at once, the same as pressing Load.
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
        // With nothing selected, the dialog stays open and selected stays null.
        if (index < 0) {
            return;
        }
        selected = tasks.get(index);
        super.okPressed();
    }

    /**
     * Null when the dialog was cancelled or closed without a selection.
     */
    public DataItem getSelectedTask() {
        return selected;
    }
}
