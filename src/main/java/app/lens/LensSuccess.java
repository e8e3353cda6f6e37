package app.lens;

import java.util.List;

/**
 * A request that converts: the tasks to send, in order, and the notes about settings the remote
 * server does not apply (each note once, in the order first seen).
 */
public record LensSuccess(List<Task> tasks, List<String> notes) implements LensResult {

	public LensSuccess {
		// The copies keep the lists unmodifiable; a null list or a null element throws
		// NullPointerException.
		tasks = List.copyOf(tasks);
		notes = List.copyOf(notes);
	}
}
