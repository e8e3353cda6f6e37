package t3.utils.transfer.task;

import org.pmw.tinylog.Logger;

import app.mongo.tools.ToolProcess;
import app.utils.docsview.Cancelable;
import app.utils.docsview.RequestHandle;
import t3.utils.export.task.ExportTask;
import t3.utils.jobs.CompositeJob;

/**
 * Runs the tool of an export task on the calling thread: starts it, feeds its log to the task line
 * by line and tells the task when the log ends. Stopping the job stops the tool.
 */
public class TaskRunner {

	public void execute(ExportTask task, CompositeJob job) {
		// An aborted job never starts the tool, but the task is still finished.
		if (job.isAborted()) {
			task.finish();
			return;
		}
		try {
			ToolProcess process = task.getOptions().start();
			RequestHandle request = new RequestHandle();
			request.attach(new Cancelable() {
				@Override
				public void cancel() {
					process.destroy();
				}
			}, null);
			// Stopping the job cancels this request, which destroys the tool process.
			job.setTask(request);
			task.readLog(process.getInputStream());
		} catch (Exception e) {
			Logger.warn(e, "The export tool failed");
			// The exception's message can be null.
			task.failed(e.getMessage());
		}
		// finish is called in every case, after failed when there was an error.
		task.finish();
	}
}
