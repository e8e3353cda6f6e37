package t3.utils.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

/**
 * Runs jobs on an executor, at most a given number at a time. A job holds its slot until its
 * task is released (or cancelled), which may be later than the job's own end, when the job hands
 * the task on to work that finishes in the background.
 */
public final class TaskExecutor {

	private final Semaphore slots;
	private final ExecutorService executor;

	private TaskExecutor(int parallelism, ExecutorService executor) {
		this.slots = new Semaphore(parallelism);
		this.executor = executor;
	}

	public static TaskExecutor create(int parallelism, ExecutorService executor) {
		return new TaskExecutor(parallelism, executor);
	}

	/** Runs the job once a slot is free. */
	public void submit(Consumer<Task> job) {
		executor.execute(() -> {
			Task task = new Task(this);
			try {
				slots.acquire();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			task.holding = true;
			try {
				job.accept(task);
			} catch (RuntimeException e) {
				Logger.error(e, "A background task failed");
				release(task);
			}
		});
	}

	/**
	 * Gives the task's slot back.
	 *
	 * @throws IllegalStateException when the task holds no slot (released twice)
	 */
	public void release(Task task) {
		synchronized (task) {
			if (!task.holding) {
				throw new IllegalStateException("The task was already released: " + task);
			}
			task.holding = false;
		}
		slots.release();
	}

	/**
	 * A job's claim on a slot, and what it works on.
	 */
	public static final class Task {
		private final TaskExecutor owner;
		private volatile boolean holding;
		private volatile Object target;
		private volatile boolean cancelled;

		Task(TaskExecutor owner) {
			this.owner = owner;
		}

		public void setTarget(Object target) {
			this.target = target;
		}

		public Object getTarget() {
			return target;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops the task and gives its slot back. */
		public void cancel() {
			cancelled = true;
			done();
		}

		/** Gives the slot back, unless that happened already. */
		public void done() {
			synchronized (this) {
				if (!holding) {
					return;
				}
				owner.release(this);
			}
		}

		@Override
		public String toString() {
			return "Task[" + target + "]";
		}
	}
}
