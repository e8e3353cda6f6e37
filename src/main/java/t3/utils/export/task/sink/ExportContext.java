package t3.utils.export.task.sink;

import app.utils.connman.MongoServerConnection;
import t3.tools.MongoSession;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.JobRunner;
import t3.utils.transfer.task.TaskRunner;

/**
 * What one BSON export works with: the runner of the tool, where its jobs are made, its job, the
 * connection it lists what to dump through, the tool run (with its options) and the output path.
 */
record ExportContext(TaskRunner runner, JobRunner jobFactory, CompositeJob job, MongoServerConnection connection, MongoSession options,
        String outputPath) {
}
