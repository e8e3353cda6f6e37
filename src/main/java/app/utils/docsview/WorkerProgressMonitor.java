/*
 * Polls a cancelable worker on a background thread and forwards its total and progress counts to a
 * client. start builds the monitor and launches it; the loop waits 250 ms, then checks every 500
 * ms until the thread is interrupted, the worker finishes, the future is cancelled or done, or the
 * client no longer accepts the current progress handle. setProgress swaps that handle under the
 * monitor's lock.
 */
package app.utils.docsview;

import java.util.concurrent.Future;

import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;

public class WorkerProgressMonitor implements Runnable
{
    private final Cancelable     worker;
    private final Future         future;
    private final ProgressClient client;
    private RequestHandle progress;

    public static WorkerProgressMonitor start(final ProgressClient client, final Cancelable worker, final Future future,
            final RequestHandle progress)
    {
        final WorkerProgressMonitor monitor = new WorkerProgressMonitor(client, worker, future, progress);
        new BackgroundTask(monitor, "Worker Progress Monitor").start();
        return monitor;
    }

    private WorkerProgressMonitor(final ProgressClient client, final Cancelable worker, final Future future,
            final RequestHandle progress)
    {
        this.worker = worker;
        this.future = future;
        this.client = client;
        this.progress = progress;
    }

    public synchronized void setProgress(final RequestHandle progress)
    {
        this.progress = progress;
        client.setProgressContext(progress);
    }

    private synchronized boolean shouldContinue()
    {
        return client.acceptsProgress(progress);
    }

    @Override
    public void run()
    {
        Logger.debug("Worker progress monitor thread started: client=" + client + " worker=" + worker);
        try
        {
            // An interrupt during either sleep restores the interrupt flag and ends the loop; any
            // other exception is only logged at debug level.
            Thread.sleep(250);
            while(!Thread.currentThread().isInterrupted()
                    && !worker.isFinished()
                    && !future.isCancelled()
                    && !future.isDone()
                    && shouldContinue()
            ) {
                if(worker.isRunning()) {
                    final long    total               = worker.getTotal();
                    // These locals shadow the field: progress here is the worker's count, while
                    // this.progress is the handle checked next.
                    final long    progress            = worker.getProgress();
                    // Checked again after reading the counts, so once the client stops accepting
                    // the current handle it gets no further update.
                    if(!client.acceptsProgress(this.progress)) {
                        return;
                    }

                    client.updateProgress(total, progress);
                }
                Thread.sleep(500);
            }
        } catch(final InterruptedException e)
        {
        	Thread.currentThread().interrupt();
        } catch(final Exception e)
        {
            Logger.debug(e);
        }

        Logger.debug("Worker progress monitor thread terminated: client=" + client + " worker=" + worker);
    }
}
