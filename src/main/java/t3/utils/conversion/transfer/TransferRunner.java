package t3.utils.conversion.transfer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.utils.BackgroundTask;
import app.utils.ErrorText;
import app.utils.docsview.RequestHandle;
import app.utils.docsview.DocumentsViewCallback;
import app.utils.docsview.JobTask;
import t3.utils.conversion.transfer.task.TransferTask;

/**
 * Runs the transfers of a documents view (copying to and pasting from the clipboard) in the
 * background and reports how they ended to the view.
 */
public class TransferRunner {

	/**
	 * A cached pool gives each running transfer a thread of its own, so a long transfer does not
	 * hold up another.
	 */
	private static final ExecutorService TRANSFERS = Executors.newCachedThreadPool(BackgroundTask.threadFactory("Transfer"));

	/**
	 * Runs the transfer; when it ends the view's status is cleared and, with notify, its summary
	 * shown. Failures are always shown.
	 */
	public RequestHandle runTask(TransferTask task, DocumentsViewCallback view, boolean notify) {
		RequestHandle request = new RequestHandle();
		Future<?> future = TRANSFERS.submit(() -> {
			// run catches every Throwable itself, so the status is cleared and the outcome
			// reported after a failure too.
			task.run();
			view.clearStatus();
			report(task, view, notify);
		});
		request.attach(task, future);
		return request;
	}

	/**
	 * Runs the transfer for a job: the job follows its progress; a view as job is told how it ended
	 * and refreshed, since the transfer changed its collection.
	 */
	public RequestHandle runJob(TransferTask task, JobTask job) {
		RequestHandle request = new RequestHandle();
		Future<?> future = TRANSFERS.submit(() -> {
			// A separate thread reports progress to the job every 500 ms until the transfer is
			// finished.
			Thread progress = new BackgroundTask(() -> {
				try {
					while (!task.isFinished()) {
						job.onProgress(task.getProgress(), task.getTotal());
						Thread.sleep(500);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}, "Transfer progress");
			progress.start();
			task.run();
			// Ends the poller's sleep at once; otherwise it would stop only once it sees the
			// finished flag.
			progress.interrupt();
			if (job instanceof DocumentsViewCallback view) {
				view.clearStatus();
				report(task, view, true);
				// The view is refreshed on the UI thread.
				view.asyncExecOnUiThread(view::refresh);
			}
		});
		request.attach(task, future);
		return request;
	}

	private static void report(TransferTask task, DocumentsViewCallback view, boolean notify) {
		// An error is reported before a cancel, so a transfer that failed after being cancelled
		// shows its error. The summary is shown only with notify.
		if (task.getError() != null) {
			view.showErrorDialog(task.getTitle(), ErrorText.describe("", task.getError()), task.getError());
		} else if (task.isCancelled()) {
			view.showMessage(task.getTitle(), task.getTitle() + " cancelled.");
		} else if (notify) {
			view.showMessage(task.getTitle(), task.getSummary());
		}
	}
}
