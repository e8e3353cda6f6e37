package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Menu;

import app.utils.connman.Connection2;
import t3.model.DataMaskingItem;
import t3.utils.state.CompositeBase;
import t3.utils.swt.tabs.ConnectionInfo2;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

/**
 * The Data Masking tab of a saved masking task: the task's job in a {@link TabContext}; saving
 * writes the job back into the task.
 */
public class DataMaskingTab extends TabContent {

    final TabContext context;
    private final DataMaskingItem item;

    private DataMaskingTab(ConnectionInfo2 folder, DataMaskingItem item) {
        super(folder, SWT.NONE);
        this.item = item;
        setLayout(new FillLayout());
        context = TabContext.create(this, item.getMaskingJob());
        context.setSaver(job -> {
            item.setMaskingJob(job);
            try {
                t3.tasks.TaskRepository.getInstance().update(item);
            } catch (java.io.IOException e) {
                org.pmw.tinylog.Logger.warn(e, "Could not save the data masking task {}", item.getName());
            }
        });
        Menu menu = new Menu(context.viewer.getTable());
        menu.addMenuListener(new UnitContextMenuListener(this, menu));
        context.viewer.getTable().setMenu(menu);
    }

    /**
     * @param connection the source connection of the task, used when the saved job names none that
     *                   is open.
     */
    public static DataMaskingTab create(ConnectionInfo2 folder, TabItem tab, Connection2 connection, DataMaskingItem item) {
        return new DataMaskingTab(folder, item);
    }

    /** The saved task this tab edits, by id. */
    @Override
    public CompositeBase getState() {
        DataMaskingTabType state = new DataMaskingTabType(this);
        state.put("itemId", item.getId().toString());
        return state;
    }

    public DataMaskingItem getItem() {
        return item;
    }
}
