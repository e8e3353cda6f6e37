package t3.model;

import t3.tasks.ui.TaskType;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.SourceSpec;

/**
 * A saved export task.
 */
public class ExportItem extends DataItem {

    /**
     * getSource reads the sources of this spec, so it must be set.
     */
    private ExportSpec spec;

    public ExportItem(String name, ExportSpec spec) {
        setName(name);
        this.spec = spec;
    }

    @Override
    public TaskType getType() {
        return TaskType.EXPORT;
    }

    public ExportSpec getSpec() {
        return spec;
    }

    /** The first source of the export, the one that names its connection. */
    public SourceSpec getSource() {
        // Null when the export has no sources; later sources are not looked at.
        return spec.getSources().isEmpty() ? null : spec.getSources().get(0);
    }

    public void setSpec(ExportSpec spec) {
        this.spec = spec;
    }
}
