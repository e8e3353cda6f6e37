/*
 * Passes an export task's listener callbacks on to an export job, posting each one to the UI
 * thread through SwtUtils.runOnUiThread. Success completes the job, cancellation and error fail
 * it, and update copies the task's completed and total counts into the job's progress.
 */
package app.docs.compare.tree;

import t3.docs.model.export.ExportListener;
import t3.docs.model.export.ExportTask;
import app.utils.docsview.RequestHandle;
import t3.utils.swt.SwtUtils;
import t3.utils.tasks.ExportJob;

class ExportListenerAdapter implements ExportListener {

    final ComparisonController owner;
    final ExportJob exportJob;
    final RequestHandle request;
    final ExportTask exportTask;


    ExportListenerAdapter(
            ComparisonController owner,
            ExportJob exportJob,
            RequestHandle request,
            ExportTask exportTask ) {
        this.owner = owner;
        this.exportJob = exportJob;
        this.request = request;
        this.exportTask = exportTask;
    }


    @Override
    public void onSuccess() {
        // The job is only touched inside the posted body, never directly from the callback.
        SwtUtils.runOnUiThread( () -> {
            // Each completion callback goes on only when markFinished returns true for this pair; otherwise
            // it returns without touching the job.
            if ( !exportJob.markFinished( request ) ) {
                return;
            }

            exportJob.complete( "", "All document pairs exported" );
        } );
    }


    @Override
    public void onCancelled() {
        SwtUtils.runOnUiThread( () -> {
            if ( !exportJob.markFinished( request ) ) {
                return;
            }

            // Cancellation reaches the job as a failure carrying a plain "Cancelled" exception.
            exportJob.fail( "", new Exception( "Cancelled" ) );
        } );
    }


    @Override
    public void onError( Throwable error ) {
        final Throwable e = error;
        SwtUtils.runOnUiThread( () -> {
            if ( !exportJob.markFinished( request ) ) {
                return;
            }

            exportJob.fail( "", e );
        } );
    }


    @Override
    public void update() {
        SwtUtils.runOnUiThread( () -> {
            // Progress does not mark the pair finished: that is left to the completion callbacks.
            exportJob.updateProgress( exportTask.getCompleted(), exportTask.getTotal() );
        } );
    }

}
