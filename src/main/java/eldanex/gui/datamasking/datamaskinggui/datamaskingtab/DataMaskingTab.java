package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Menu;

import app.utils.connman.MongoServerConnection;
import t3.model.DataMaskingItem;
import t3.utils.state.CompositeBase;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

/**
 * The Data Masking tab: a job in a {@link TabContext}, with the units table's row number and source
 * columns and its context menu. For a saved masking task, saving writes the job back into the task;
 * a new job is saved as a new task.
 */
public class DataMaskingTab extends TabContent {

    final TabContext context;
    private final DataMaskingItem item;

    private DataMaskingTab(DTabFolder folder, MaskingJob maskingJob, DataMaskingItem item) {
        super(folder, SWT.NONE);
        this.item = item;
        setLayout(new FillLayout());
        context = TabContext.create(this, maskingJob);
        if (item != null) {
            // The job is put into the task before it is stored. If storing fails, the previous job
            // is put back, so the task in memory still matches what was saved.
            context.setSaver(job -> {
                MaskingJob previous = item.getMaskingJob();
                item.setMaskingJob(job);
                try {
                    t3.tasks.TaskRepository.getInstance().update(item);
                } catch (java.io.IOException e) {
                    org.pmw.tinylog.Logger.warn(e, "Could not save the data masking task {}", item.getName());
                    item.setMaskingJob(previous);
                    org.eclipse.jface.dialogs.MessageDialog.openError(getShell(), "Save Task", "The task could not be saved: " + e);
                }
            });
        }
        // Column 0 numbers the rows and column 1 names each unit's source. The table is refreshed
        // once both columns exist.
        context.column(0, "#", 40, new DelegatingStyledCellLabelProvider(new RowNumberLabelProvider(this)));
        context.column(1, "Source", 220, new DelegatingStyledCellLabelProvider(new UnitLabelProvider(this)));
        context.viewer.refresh();
        Menu menu = new Menu(context.viewer.getTable());
        menu.addMenuListener(new UnitContextMenuListener(this, menu));
        context.viewer.getTable().setMenu(menu);
    }

    /** The tab for a new job over the given (database, collection) pairs. */
    public static DataMaskingTab create(DTabFolder folder, TabItem tab, MongoServerConnection connection,
            List<Pair<String, String>> collections) {
        // A null item marks the job as new, so no saver is set and saving creates a task.
        return new DataMaskingTab(folder, MaskingJob.create(connection, collections), null);
    }

    /**
     * @param connection the source connection of the task, used when the saved job names none that
     *                   is open.
     */
    public static DataMaskingTab create(DTabFolder folder, TabItem tab, MongoServerConnection connection, DataMaskingItem item) {
        return new DataMaskingTab(folder, item.getMaskingJob(), item);
    }

    /** The saved task this tab edits, by id (none for a new job). */
    @Override
    public CompositeBase getState() {
        DataMaskingTabType state = new DataMaskingTabType(this);
        // Only the task's id is kept in the state; a new job stores null under itemId.
        state.put("itemId", item == null ? null : item.getId().toString());
        return state;
    }

    public DataMaskingItem getItem() {
        return item;
    }
}
