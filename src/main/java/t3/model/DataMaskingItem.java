package t3.model;

import java.util.Map;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingJob;
import t3.tasks.ui.TaskType;

/**
 * A saved data masking task. The job is kept in its map form, which is what the task file holds.
 */
public class DataMaskingItem extends DataItem {

    /**
     * The job's map form; every get builds a new MaskingJob from it.
     */
    private Map job;

    public DataMaskingItem(String name, MaskingJob maskingJob) {
        setName(name);
        setMaskingJob(maskingJob);
    }

    @Override
    public TaskType getType() {
        return TaskType.DATA_MASKING;
    }

    /** A new job read from the stored form, so edits do not change the saved task. */
    public MaskingJob getMaskingJob() {
        return MaskingJob.fromMap(job);
    }

    public void setMaskingJob(MaskingJob maskingJob) {
        // A null job fails here with a NullPointerException.
        this.job = maskingJob.toMap();
    }
}
