package t3.tasks.ui;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * The tab model for the local tasks tab
 */
public class LocalTasksTab extends CompositeBase {

    public LocalTasksTab() {
        super();
    }

    public LocalTasksTab(Map map) {
        super(map);
    }

    /**
     * Only one local tasks tab may exist at a time.
     */
    public int getMaxInstances() {
        return 1;
    }

    /**
     * Type key for this tab model; changing it changes how the tab is identified.
     */
    @Override public String getType() {
        return "LocalTasksTab";
    }

    /**
     * The view is always a new LocalTasksPanel built from this model.
     */
    @Override public Restorable createRestorable(CompositeKind parent) {
        return createPanel(parent);
    }

    /**
     * Creates the panel for this model
     * @param parent parent
     * @return the panel
     */
    public LocalTasksPanel createPanel(CompositeKind parent) {
        return new LocalTasksPanel(this, parent);
    }
}
