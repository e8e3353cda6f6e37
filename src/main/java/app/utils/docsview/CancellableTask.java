package app.utils.docsview;

/**
 * Common interface for tasks that can be cancelled.
 */
public interface CancellableTask extends Runnable, Cancelable {

  /**
   * Run the task
   */
  @Override
  void run();

  @Override
  boolean isRunning();

  @Override
  boolean isFinished();

  @Override
  void cancel();

  /**
   * Progress and total are 0 by default, since a plain task reports no progress.
   */
  @Override
  default long getProgress() {
    return 0;
  }

  @Override
  default long getTotal() {
    return 0;
  }

  /**
   * Adapts a plain Runnable to the cancellable task interface.
   */
  static CancellableTask wrap(Runnable task) {
    return new RunnableTask(task);
  }
}
