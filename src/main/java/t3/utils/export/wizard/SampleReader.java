package t3.utils.export.wizard;

import java.util.concurrent.Callable;

import app.utils.BackgroundTask;
import t3.masking.DataMaskingUtil;
import t3.tasks.TaskResult;
import t3.utils.data.tasks.events.TaskListener;
import t3.utils.export.ImportSource;
import t3.utils.export.task.operation.OperationJob;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.export.task.reader.DocumentReader;
import t3.utils.export.task.sink.ListSink;

/**
 * Reads the sample of a page's preview: the first documents of the source (as many as a masking
 * preview reads) into the sink, on a background thread; the listener hears how it ended.
 */
final class SampleReader {

	private SampleReader() {
	}

	/**
	 * The source is built on the background thread. If building fails, the listener hears onError
	 * and nothing is read.
	 */
	static void read(Callable<ImportSource> source, ListSink sink, TaskListener listener) {
		new BackgroundTask(() -> {
			ImportSource input;
			try {
				input = source.call();
			} catch (Exception e) {
				listener.onError(new TaskResult(false, e.getMessage()), e);
				return;
			}
			// Reads at most DataMaskingUtil.documentLimit documents, as many as a masking preview
			// uses.
			new OperationJob(new DocumentReader(input, DataMaskingUtil.documentLimit), sink).run(new OperationListener() {
				@Override
				public void onSuccess(OperationResult result) {
					// The message counts the documents read.
					listener.onSuccess(new TaskResult(true, result.getTotalCount() + " document(s) read"));
				}

				@Override
				public void onCancelled(OperationResult result) {
					listener.onCancel(new TaskResult(false, "Cancelled"));
				}

				@Override
				public void onFailed(OperationResult result, Throwable ex) {
					listener.onError(new TaskResult(false, ex.getMessage()), ex);
				}
			});
		}, "preview").start();
	}
}
