/*
 * Turns operation callbacks into status, result and error reports through a ProgressReporter, but
 * only while the reporter is still showing the given view. Success produces a summary of
 * processed, skipped and replaced counts. Cancellation and failure become error reports, and
 * messages update the status line behind a fixed prefix.
 */
package t3.utils.export.task;

import com.google.common.base.Strings;

import app.utils.docsview.RequestHandle;
import app.utils.docsview.ProgressReporter;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;

public class OperationReportListener implements OperationListener {

    final ProgressReporter reporter;
    final RequestHandle view;
    final OperationType operationType;
    final boolean reportSummary;
    final String messagePrefix;
	final SizeFormatter formatter;

    public OperationReportListener(SizeFormatter formatter, ProgressReporter reporter, RequestHandle view, OperationType operationType,
    		boolean reportSummary, String messagePrefix) {
    	this.formatter = formatter;
        this.reporter = reporter;
        this.view = view;
        this.operationType = operationType;
        this.reportSummary = reportSummary;
        this.messagePrefix = messagePrefix;
    }

    @Override
    public void onSuccess(OperationResult result) {
        // Every callback returns early once the reporter no longer shows this view, so nothing is
        // reported for it after that.
        if (!reporter.isShowing(view))
            return;
        reporter.setStatus(operationType + " finished");
        // Stays empty when reportSummary is false, so showResult then receives an empty message.
        String message = "";
        if (reportSummary) {
            String opMessage = result.getMessage();
            if (!Strings.isNullOrEmpty(opMessage)) {
            	reporter.showMessage(operationType.toString(), opMessage);
            }
            // Processed documents exclude skipped ones. For IMPORT, a total of 100 with 4 skipped
            // and 2 replaced gives "96 document(s) imported, 4 skipped, 2 replaced.", with each
            // number rendered by the formatter.
            int numDocs = result.getTotalCount() - result.getSkippedCount();
            message = formatter.format(numDocs) + " document(s) ";
            // Any operation type other than IMPORT, EXPORT or COPY leaves the verb out of the
            // message.
            switch (operationType) {
                case IMPORT:
                    message += "imported";
                    break;
                case EXPORT:
                    message += "exported";
                    break;
                case COPY:
                    message += "copied";
                    break;
            }
            message += (result.getSkippedCount() == 0) ? "" : ", " + formatter.format(result.getSkippedCount()) + " skipped";
            message += (result.getReplacedCount() == 0) ? "" : ", " + formatter.format(result.getReplacedCount()) + " replaced";
            message += ".";
        }
        reporter.showResult(operationType + " Documents", message);
    }

    @Override
    public void onCancelled(OperationResult result) {
        if (!reporter.isShowing(view))
            return;
        // A cancellation is reported as an error whose message names the operation type.
        reporter.showError(operationType + " Documents", new Exception(operationType + " cancelled"));
    }

    @Override
    public void onFailed(OperationResult result, Throwable ex) {
        if (!reporter.isShowing(view))
            return;
        reporter.showError(operationType + " Documents", ex);

    }

    @Override
    public void onMessage(String message) {
        if (!reporter.isShowing(view))
            return;
    	reporter.setStatus(messagePrefix + message);
    }
}
