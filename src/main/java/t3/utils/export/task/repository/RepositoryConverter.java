package t3.utils.export.task.repository;

import org.pmw.tinylog.Logger;

import t3.model.DataItem;
import t3.tasks.TaskRepository;

/**
 * Brings the saved tasks along when the encryption key changes. A saved task names its
 * connections by id and holds no password of its own, so each task is read and written again as
 * it is; a task that can no longer be written is logged and left as it was.
 */
public final class RepositoryConverter {

	private RepositoryConverter() {
	}

	public static void convert() {
		TaskRepository repository = TaskRepository.getInstance();
		// The repository is reloaded first, so every task is read afresh before it is written
		// back.
		repository.reload();
		for (DataItem task : repository.getTasks()) {
			try {
				repository.update(task);
			} catch (Exception e) {
				// A task that fails is logged and skipped, and the rest are still rewritten.
				Logger.error(e, "Failed to rewrite task {}", task.getName());
			}
		}
	}
}
