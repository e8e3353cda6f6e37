package t3.utils.jobs.runner;

import java.util.concurrent.Executor;

import app.utils.BackgroundTask;
import t3.utils.swt.SwtUtils;
import t3.utils.tasks.base.AbstractCommand;
import t3.utils.tasks.base.AbstractTask;

/**
 * Runs a command off the UI thread (on the given executor, or a background thread of its own when
 * none is given) and then the task that completes it on the UI thread.
 */
public final class CommandRunner {

	private CommandRunner() {
	}

	public static void run(AbstractCommand command, Executor executor, AbstractTask task) {
		// If command.run() throws, the task is not completed. Otherwise completion always runs on
		// the UI thread, after the command.
		Runnable work = () -> {
			command.run();
			if (task != null) {
				// complete(command) builds the follow-up, and it is built and run on the UI
				// thread.
				SwtUtils.runOnUiThread(() -> task.complete(command).run());
			}
		};
		if (executor != null) {
			executor.execute(work);
		} else {
			new BackgroundTask(work, command.getClass().getSimpleName()).start();
		}
	}
}
