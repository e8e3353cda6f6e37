package t3.model;

import java.util.HashMap;
import java.util.Map;

import t3.eldanex.gui.model.ScriptJob;
import t3.tasks.ui.TaskType;

/**
 * A saved IntelliShell script task: a script job run against its targets. The job is kept in its
 * map form, so the file does not depend on the job classes' fields.
 */
public class IntelliShellScriptItem extends DataItem {

    /**
     * The job's map form; the job itself is rebuilt from it on each get.
     */
    private Map scriptJob = new HashMap();

    public IntelliShellScriptItem(String name, ScriptJob job) {
        setName(name);
        setScriptJob(job);
    }

    @Override
    public TaskType getType() {
        return TaskType.INTELLISHELL_SCRIPT;
    }

    /** The job, built anew from the stored form. */
    public ScriptJob getScriptJob() {
        // A new job on every call: changes to it are kept only through setScriptJob.
        return new ScriptJob(scriptJob);
    }

    public void setScriptJob(ScriptJob job) {
        this.scriptJob = job.toMap();
    }

    /** The job as saved, for a view that edits its own copy. */
    public ScriptJob getJobSnapshot() {
        // Like getScriptJob, a fresh job on each call.
        return getScriptJob();
    }

    /** A copy of the item (same id) that can be edited without changing this one. */
    public IntelliShellScriptItem createCopy() {
        // copy() reads back an item of the class that was written, which is this class.
        return (IntelliShellScriptItem) copy();
    }
}
