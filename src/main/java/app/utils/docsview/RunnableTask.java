/*
 * Lets a plain Runnable be used where a CancellableTask is expected: cancel does nothing, and both
 * status queries always return true, even before run is called.
 */
package app.utils.docsview;

/**
 * Wraps a Runnable in the CancellableTask interface.
 */
class RunnableTask implements CancellableTask {

    final Runnable task;
    
    RunnableTask( Runnable task ) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
    
    @Override
    public void cancel() {}

    @Override
    public boolean isRunning() {
        return true;
    }
    
    @Override
    public boolean isFinished() {
        return true;
    }
}
