/*
 * Shows the tasks and folders of TaskRepository in a four-column tree, asking the repository for
 * children whenever the viewer needs them instead of keeping its own model. The viewer's input is
 * the editor itself, which the content provider never reads. The schedule and last-run columns
 * query TaskScheduler for each row, so a refresh through TaskTree or ListRefresher shows their
 * current state. The single selected row is kept in selectedItem.
 */
package t3.tasks.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.tasks.TaskSchedule;
import t3.tasks.TaskScheduler;
import t3.utils.gui.icons.IconRegistry;

/**
 * The tree of saved tasks and task folders, with their type, schedule and last scheduled result;
 * folder names are edited in place.
 */
class TaskEditor extends Composite {

    /** The tree, with the top level as its root. */
    final class TaskTree {
        final TreeViewer viewer;

        TaskTree(TreeViewer viewer) {
            this.viewer = viewer;
        }

        /** The input of the tree: the top-level items. */
        Object getRoot() {
            // Returns the TaskEditor passed to setInput, not a list of items; the items come from
            // the content provider's getElements.
            return viewer.getInput();
        }

        void refresh() {
            // Reruns the content and label providers, so changes in the repository and the
            // scheduler show up.
            viewer.refresh();
        }
    }

    /** Refreshes the tree after a change. */
    final class ListRefresher {
        void refreshView() {
            taskTree.refresh();
        }
    }

    final TaskTree taskTree;
    final ListRefresher listRefresher = new ListRefresher();
    /** Folders created from this editor. */
    final List<DataItem> createdTasks = new ArrayList<>();
    /**
     * The first selected row, or null when nothing is selected; set by the listener added at the
     * end of the constructor.
     */
    DataItem selectedItem;

    TaskEditor(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));
        // SWT.SINGLE allows only one selected row, so selectedItem always reflects the whole
        // selection.
        TreeViewer viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        taskTree = new TaskTree(viewer);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // A null collection id asks the repository for the top-level items; the input
                // argument is ignored.
                return TaskRepository.getInstance().listChildren(null).toArray();
            }

            @Override
            public Object[] getChildren(Object parent) {
                return TaskRepository.getInstance().listChildren(((DataItem) parent).getId()).toArray();
            }

            @Override
            public Object getParent(Object element) {
                UUID parent = ((DataItem) element).getCollectionId();
                // Items with no collection id are top level, so they have no parent element.
                return parent == null ? null : TaskRepository.getInstance().findById(parent);
            }

            @Override
            public boolean hasChildren(Object element) {
                // Only folders can expand, and an empty folder shows no expand arrow. This lists
                // the folder's children again each time the viewer asks.
                return ((DataItem) element).isCollection() && !TaskRepository.getInstance().listChildren(((DataItem) element).getId()).isEmpty();
            }
        });
        // The name column is the only editable one, through FolderNameCellEditor.
        column(viewer, "Name", 260, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((DataItem) element).getName();
            }

            @Override
            public Image getImage(Object element) {
                DataItem item = (DataItem) element;
                // Items without an icon key get no image.
                return item.getIcon() == null ? null : IconRegistry.getImage(item.getIcon());
            }
        }).setEditingSupport(new FolderNameCellEditor(this, viewer));
        column(viewer, "Type", 200, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Folders show "Folder"; every other item shows its type's description.
                return ((DataItem) element).isCollection() ? "Folder" : ((DataItem) element).getType().getDescription();
            }
        });
        column(viewer, "Schedule", 220, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TaskSchedule schedule = TaskScheduler.INSTANCE.getSchedule((DataItem) element);
                // A missing or disabled schedule leaves the cell blank.
                return schedule == null || !schedule.isEnabled() ? "" : schedule.describe();
            }
        });
        column(viewer, "Last scheduled run", 300, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                String last = TaskScheduler.INSTANCE.getLastResult((DataItem) element);
                return last == null ? "" : last;
            }
        });
        // Setting the input fills the tree for the first time; any non-null object would do, since
        // getElements does not read it.
        viewer.setInput(this);
        viewer.addSelectionChangedListener(e -> selectedItem = (DataItem) ((IStructuredSelection) e.getSelection()).getFirstElement());
    }

    private static TreeViewerColumn column(TreeViewer viewer, String title, int width, ColumnLabelProvider provider) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(provider);
        return column;
    }

    /** "New folder", "New folder 2", ... whichever is free in the folder. */
    String nextTaskName(UUID collectionId) {
        // Names of the direct children of that folder; a null id lists the top level.
        List<String> taken = TaskRepository.getInstance().listChildren(collectionId).stream().map(DataItem::getName).toList();
        String name = "New folder";
        // With "New folder" and "New folder 2" taken, the loop moves to "New folder 2", then to
        // "New folder 3", and returns that. A free "New folder" is returned at once, and no "New
        // folder 1" is ever produced.
        for (int i = 2; taken.contains(name); i++) {
            name = "New folder " + i;
        }
        return name;
    }
}
