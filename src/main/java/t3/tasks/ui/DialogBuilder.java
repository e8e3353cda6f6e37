/*
 * Collects toolbar options through chained setters and turns them into a TaskToolBar on build;
 * each setter returns this builder, and each build call makes a new toolbar from the values set so
 * far.
 */
package t3.tasks.ui;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class DialogBuilder {
    /**
     * Defaults used when a setter is never called: editable, label "Run", not hidden, no tooltip,
     * empty tag and item lists, no remote and no auto-save.
     */
    private boolean readOnly = false;
    private String label = "Run";
    private boolean hidden = false;
    private String tooltip;
    private List tags = Collections.emptyList();
    private List items = Collections.emptyList();
    private boolean remote = false;
    private boolean autoSave = false;
    private NameSelector remoteStore;

    /**
     * The with... flags can only be switched on; nothing here switches them back off.
     */
    public DialogBuilder withAutoSave() {
        this.autoSave = true;
        return this;
    }
    public DialogBuilder withReadOnly() {
        this.readOnly = true;
        return this;
    }

    public DialogBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public DialogBuilder setTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public DialogBuilder setTags(List tags) {
        this.tags = tags;
        return this;
    }

    public DialogBuilder setItems(List items) {
        this.items = items;
        return this;
    }

    public DialogBuilder withRemote() {
        this.remote = true;
        return this;
    }

    public DialogBuilder setRemoteStore(NameSelector remoteStore) {
        this.remoteStore = remoteStore;
        return this;
    }

    /**
     * The remote flag and remoteStore go in together as one TaskFeatures; remoteStore stays null
     * unless setRemoteStore was called.
     */
    public TaskToolBar build(Composite parent, int style, TaskController taskContext) {
        return new TaskToolBar(
                parent, style, taskContext,
                readOnly, label, hidden, tooltip,
                tags, items,
                new TaskFeatures(remote, remoteStore),
                autoSave);
    }
}
